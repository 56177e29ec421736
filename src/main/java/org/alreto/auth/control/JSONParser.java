/*
 * Parses a JSON control request holding an object name, a list of calls with a method and args
 * each, and an optional session id, and keeps these parts for the getters. It also formats a call
 * result back into JSON with an ok flag. parse must run before the getters, which return null
 * until then, and each parse replaces the fields of the previous request.
 */
package org.alreto.auth.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alreto.auth.Auth;
import org.alreto.core.ServiceContext;
import org.alreto.core.Session;
import org.alreto.core.util.JSONSerializer;

public class JSONParser implements ParamParser
{
	protected final ServiceContext context;
	protected final Auth auth;
	protected final JSONSerializer json;

	protected List<Call> calls;
	protected Session session;
	protected String object;
		
	public JSONParser(ServiceContext context)
	{
		this.context = context;
		this.auth = context.getService(Auth.class);
		// The "bitsetmap" feature lets requests and replies carry bit sets as hex strings.
		this.json = new ControlJSONSerializer(new String[] { "bitsetmap" } );
	}
	
	public void parse(String input) throws Exception
	{
		Map values = (Map)json.read(input);
		
		object = (String)values.get("object");
		
		if (object == null)
			throw new IllegalArgumentException("No object");

		List callList = (List)values.get("calls");
		
		if (callList == null)
			throw new IllegalArgumentException("No calls");
		
		calls = new ArrayList<Call>(callList.size());
		
		for (int i = 0; i < callList.size(); i++)
		{
			Map call = (Map)callList.get(i);
			String method = (String)call.get("method");
			Map<String, Object> args = (Map)call.get("args");
			// Missing args become an empty map, so such a call matches a method with no annotated
			// params.
			if (args == null)
				args = Collections.emptyMap();
			if (method == null)
				throw new IllegalArgumentException("No method name");
			calls.add(new Call(method, args));
		}

		// The session id must decode as an Integer; without one, the session stays null.
		Integer sessionid = (Integer)values.get("session");
		session = (sessionid == null) ? null : auth.getSession(sessionid.intValue());
	}
	
	public String getObjectName()
	{
		return object;
	}
	
	public List<Call> getMethodCalls()
	{
		return calls;
	}
	
	public Session getSession()
	{
		return session;
	}
	
	public String toString(Object result)
	{
		// void.class and null both produce a bare success reply.
		if (result == void.class || result == null)
			return "{ok:true}";
		
		try
		{
			if (!(result instanceof Throwable))
				return "{ok:true, response:"+json.write(result)+"}";
		}
		catch (Throwable e)
		{
			// If writing the result fails, that failure is reported as the exception instead.
			result = e;
		}

		try
		{
			Map<String,Object> m = new LinkedHashMap<String,Object>();
			m.put("ok", Boolean.FALSE);
			m.put("exception", result);
			// sessionok tells the client whether the current session is anything other than
			// Session.NONE.
			m.put("sessionok", Session.getCurrentSession() != Session.NONE);
			return json.write(m);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return "{ok:false}";
		}
	}
}
