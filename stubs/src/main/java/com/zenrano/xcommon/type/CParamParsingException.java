// Stand-in for the test automation agent's SDK: a configuration parameter that is missing or
// cannot be read.
package com.zenrano.xcommon.type;

public class CParamParsingException extends Exception
{
	public CParamParsingException (String message)
	{
		super (message);
	}
}
