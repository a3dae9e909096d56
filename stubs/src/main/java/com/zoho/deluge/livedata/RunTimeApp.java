// Stand-in for the outside scripting engine, which no registry serves: the application a run belongs to; the host runs
// functions of none.
package com.zoho.deluge.livedata;

public class RunTimeApp
{
}
