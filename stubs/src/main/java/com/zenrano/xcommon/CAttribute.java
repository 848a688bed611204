// Stand-in for the test automation agent's SDK: an attribute of a test.
package com.zenrano.xcommon;

public class CAttribute
{
}
