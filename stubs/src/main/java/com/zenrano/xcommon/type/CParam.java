// Stand-in for the test automation agent's SDK: a parameter of a test case.
package com.zenrano.xcommon.type;

public class CParam
{
}
