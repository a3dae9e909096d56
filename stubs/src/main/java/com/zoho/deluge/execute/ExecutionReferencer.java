// Stand-in for the outside scripting engine, which no registry serves: what one run refers to: the host's symbol table (the
// functions a script calls) and external interface (mail), and the run's Resultant.
package com.zoho.deluge.execute;

import com.adventnet.workengine.message.ClientInterfaceImpl;
import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.v2.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.webhook.WebhookEngine;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;

public class ExecutionReferencer
{
	private final SymbolTableImpl symbolTable;
	private final ExternalInterfaceImpl externalInterface;
	private final Resultant resultant = new Resultant();

	private ExecutionReferencer(SymbolTableImpl symbolTable, ExternalInterfaceImpl externalInterface)
	{
		this.symbolTable = symbolTable;
		this.externalInterface = externalInterface;
	}

	public static ExecutionReferencer getInstance(SymbolTableImpl symbolTable, RunTimeApp app, ExternalInterfaceImpl externalInterface, ClientInterfaceImpl client,
			FunctionEngine functionEngine, ConnectionInterface connection, WebhookEngine webhookEngine, DatatypeFactoryImpl datatypeFactory)
	{
		return new ExecutionReferencer(symbolTable, externalInterface);
	}

	public SymbolTableImpl getSymbolTable()
	{
		return symbolTable;
	}

	public ExternalInterfaceImpl getExternalInterface()
	{
		return externalInterface;
	}

	public Resultant getResultant()
	{
		return resultant;
	}
}
