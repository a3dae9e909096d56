package com.calvodex.deluge.onpremise.connection;

import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;

/**
 * The connections to outside services that custom functions may use: none are configured here.
 */
public class OnPremiseConnectionInterfaceImpl implements ConnectionInterface
{
}
