/*
 * Reads a control request from text, exposes its target object, calls and session, and formats a
 * call result as a reply.
 */
package org.alreto.auth.control;

import java.util.List;

import org.alreto.core.Session;

public interface ParamParser
{
	void parse(String params) throws Exception;
	String getObjectName();
	List<Call> getMethodCalls();
	Session getSession();
	String toString(Object result);
}
