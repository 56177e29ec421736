/*
 * Runs one line-based console session over a client's byte streams. initialize asks for a login
 * and password and gets a Session from the controller. After a successful login, parseLine is
 * called repeatedly: it prompts, reads one CRLF-terminated line, then answers help, stops on quit
 * or exit, or parses the line and invokes its calls through the ControlMethodInvoker. The parser
 * is reused for every line, so one instance serves one client on one thread.
 */
package org.alreto.telnetd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;

import org.alreto.auth.control.Call;
import org.alreto.auth.control.ControlMethodInvoker;
import org.alreto.core.ControlMethod;
import org.alreto.core.Service;
import org.alreto.core.Session;

class TelnetConnection
{
	private final static String NL = "\r\n";

	private InputStream in;
	private OutputStream out;
	private InetSocketAddress address;
	private Session session;
	private ControlMethodInvoker invoker;
	private TelnetController controller;
	private TelnetParser parser;
	
	TelnetConnection(InputStream in, OutputStream out, InetSocketAddress address, TelnetController controller)
	{
		this.in = in;
		this.out = out;
		this.address = address;
		invoker = new ControlMethodInvoker(controller.getContext());
		parser = new TelnetParser();
		this.controller = controller;
	}
			
	private void write(String s) throws IOException
	{
		// Encodes as ISO-8859-1, so each char becomes one byte. Every write is flushed so a prompt
		// reaches the client before the blocking read that follows it.
		byte[] b = s.getBytes("ISO-8859-1");
		out.write(b, 0, b.length);
		out.flush();
	}

	private void setEcho(boolean echo) throws IOException
	{
		// TODO Stop echo.
	}
	
	/**
	 * Returns the line without its CRLF, or null once the stream ends. Bytes outside 32..127 other
	 * than CR and LF are dropped, so the bytes "a", 0x07, "b", CR, LF give "ab". A lone LF does
	 * not end the line and stays in the text.
	 */
	private String read() throws IOException
	{
		StringBuffer sb = new StringBuffer();

		while(true)
		{
			int c = in.read();
			if (c < 0)
			{
				// Something has terminated the connection.
				return null;
			}
			if( (c <= 127 && c >= 32) || c == '\r' || c == '\n')
			{
				sb.append((char)c);
			}
			if (sb.toString().endsWith(NL))
			{
				return sb.toString().substring(0, sb.length()-NL.length());
			}
		}
	}

	boolean initialize() throws IOException
	{
		String name;
		int count = 0;
		do
		{
			write(controller.getContext().getSoftwareName() + NL);
			write("Login: ");
			name = read();
			if(name == null)
			{
				return false;
			}

			write("Password: ");
			setEcho(false);
			String password = read();
			if(password == null)
			{
				return false;
			}
			setEcho(true);
			
			write(NL);
			session = controller.getSession(name, password, address);
		}
		while(session == Session.NONE && count++ < 3);
		Session.setCurrentSession(session);
		
		return session != Session.NONE;
	}
	
	boolean parseLine() throws IOException
	{
		write("alreto> ");
		String s = read();
		if(s == null)
		{
			return false;
		}
		// Compared exactly, so "quit " with a trailing space is sent to the parser instead.
		if(s.equals("quit") || s.equals("exit"))
		{
			return false;
		}
		if(s.equals("help"))
		{
			write(help(null) + NL);
		}
		else if(s.startsWith("help "))
		{
			write(help(s.substring(5)) + NL);
		}
		else if(s.trim().length() > 0)
		{
			try
			{
				parser.parse(s);
				String objectname = parser.getObjectName();
				List<Call> calls = parser.getMethodCalls();
				String response = parser.toString(invoker.invoke(controller.getContext(), objectname, calls));
				if(response != null)
				{
					write(response + NL);
				}
			}
			catch(Throwable e)
			{
				// Any failure in parsing or invoking is shown to the client as text, and the
				// session continues with a new prompt.
				write(parser.toString(e) + NL);
			}
		}
		
		return true;
	}
	
	
	private String help(String objectname)
	{
		Object object = null;
		if(objectname != null)
		{
			try
			{
				parser.parse(objectname);
				object = invoker.invoke(controller.getContext(), parser.getObjectName(), parser.getMethodCalls());
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		
		if(object == null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Type help \"name\", where 'name' is one of: alreto");
			String[] servicenames = controller.getContext().getServiceNames();
			for(int i = 0; i < servicenames.length; i++)
			{
				Service service = controller.getContext().getService(Service.class, "name=\"" + servicenames[i] + "\"");
				if(!invoker.getControlMethods(service).isEmpty())
				{
					sb.append(", " + servicenames[i]);
				}
			}
			return sb.toString();
		}
		else
		{
			List<Method> methods = invoker.getControlMethods(object);
			StringBuffer sb = new StringBuffer();
			
			for(int i = 0; i < methods.size(); i++)
			{
				ControlMethod annot = methods.get(i).getAnnotation(ControlMethod.class);
				// Types are read by position alongside the annotation's params names, so params
				// must not be longer than the method's parameter list.
				Class[] paramtypes = methods.get(i).getParameterTypes();
				String[] params = annot.params();
				sb.append(objectname + "." + methods.get(i).getName() + "(");
				for(int j = 0; j < params.length; j++)
				{
					if(j > 0)
					{
						sb.append(", ");
					}
					String classname = paramtypes[j].getName();
					// Keeps the simple name, so java.lang.String becomes String and an entry reads
					// like obj.find(String name), followed by the indented help text.
					classname = classname.substring(classname.lastIndexOf(".") + 1);
					sb.append(classname + " " + params[j]);
				}
				sb.append(")\n    ");
				sb.append(annot.help() + "\n");
			}
	
			return sb.toString();
		}
	}
	
	
	void destroy() throws IOException
	{
		Session.getCurrentSession().expire();
	}
}
