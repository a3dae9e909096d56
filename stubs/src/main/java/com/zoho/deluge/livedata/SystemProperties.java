// Stand-in for the outside scripting engine, which no registry serves: the host's settings of a run, which the host
// implements; the stand-in asks nothing of them.
package com.zoho.deluge.livedata;

public interface SystemProperties
{
}
