package org.alreto.auth.control;

import java.util.Map;

/**
 * One method call of a control request: the method's name and its arguments, by parameter name
 * or, as Integer keys, by position.
 */
public class Call
{
	private final String method;
	private final Map<String, Object> args;

	public Call(String method, Map<String, Object> args)
	{
		this.method = method;
		this.args = args;
	}

	public String getMethod()
	{
		return method;
	}

	public Map<String, Object> getParameters()
	{
		return args;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(method).append('(');
		for (Object value : args.values())
		{
			// A separator goes before every value but the first, which is the only one to follow
			// the opening parenthesis, giving getPlaylist("Rock", 2).
			if (sb.charAt(sb.length() - 1) != '(')
				sb.append(", ");
			sb.append(value instanceof String ? "\"" + value + "\"" : String.valueOf(value));
		}
		return sb.append(')').toString();
	}
}
