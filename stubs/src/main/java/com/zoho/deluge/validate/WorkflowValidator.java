// Stand-in for the outside scripting engine, which no registry serves: checks a parsed function: its return type and
// parameter types are types the engine knows (void only as a return type), and a function that
// returns a value has a return statement with one. A fault is a PopulateException of its line.
package com.zoho.deluge.validate;

import org.antlr.runtime.tree.Tree;

import com.zoho.deluge.v2.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.webhook.WebhookEngine;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.external.ClientInterfaceImpl;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;

public class WorkflowValidator
{
	public WorkflowValidator(SymbolTableImpl symbolTable, ClientInterfaceImpl client, ConnectionInterface connection, FunctionEngine functionEngine, WebhookEngine webhookEngine,
			DatatypeFactoryImpl datatypeFactory)
	{
	}

	/** The parameters of the function, the root's child, by name with their engine types. */
	public WorkFlowSymbolTable validate(Tree root, boolean isTest, boolean isCallback, boolean isDebug, Object options) throws PopulateException
	{
		Tree function = root.getChild(0);
		String returnType = BuiltInFunctions.getDelugeReturnType(function.getChild(0).getText());
		if (!OperatorConstants.isDelugeType(returnType))
		{
			throw new PopulateException("Unknown return type '" + function.getChild(0).getText() + "'", function.getLine());
		}
		WorkFlowSymbolTable symbols = new WorkFlowSymbolTable();
		Tree params = function.getChild(1);
		for (int i = 0; i < params.getChildCount(); i++)
		{
			Tree type = params.getChild(i).getChild(0);
			String paramType = BuiltInFunctions.getDelugeReturnType(type.getText());
			if ("VOID".equals(paramType) || !OperatorConstants.isDelugeType(paramType))
			{
				throw new PopulateException("Unknown data type '" + type.getText() + "' of the parameter '" + params.getChild(i).getText() + "'", type.getLine());
			}
			symbols.put(params.getChild(i).getText(), paramType);
		}
		Tree body = function.getChild(2);
		boolean returnsValue = false;
		for (int i = 0; i < body.getChildCount(); i++)
		{
			returnsValue |= body.getChild(i).getType() == ParserUtil.RETURN && body.getChild(i).getChildCount() > 0;
		}
		if (!"VOID".equals(returnType) && !returnsValue)
		{
			throw new PopulateException("The function does not return its " + function.getChild(0).getText() + " value", body.getLine());
		}
		return symbols;
	}
}
