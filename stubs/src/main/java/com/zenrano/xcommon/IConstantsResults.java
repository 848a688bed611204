// Stand-in for the test automation agent's SDK: the constants of the results.
package com.zenrano.xcommon;

public interface IConstantsResults
{
}
