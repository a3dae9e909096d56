// Stand-in for the outside scripting engine, which no registry serves: the host's connections to
// outside services, which the host implements; the stand-in's scripts make no outside calls.
package com.zoho.deluge.v2.core.engine.connection;

public interface ConnectionInterface
{
}
