package org.valletia.db;

/**
*** A rule engine installed for devices (none is installed in these programs)
**/
public interface RuleFactory
{

    public String getName();

    public String getVersion();

}
