// Stand-in for the outside scripting engine, which no registry serves: writes a parsed function back as script text, one
// statement a line, in the form the stand-in's parser reads.
package com.zoho.deluge.generator;

import org.antlr.runtime.tree.Tree;

import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.workengine.parser.external.ClientInterfaceImpl;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

public class WorkflowGenerator
{
	public WorkflowGenerator(SymbolTableImpl symbolTable, ClientInterfaceImpl client, FunctionEngine functionEngine, ConnectionInterface connection)
	{
	}

	public String generate(Tree function, WorkFlowSymbolTable symbols, Object options, boolean format)
	{
		StringBuilder script = new StringBuilder(function.getChild(0).getText()).append(' ').append(function.getText()).append('(');
		Tree params = function.getChild(1);
		for (int i = 0; i < params.getChildCount(); i++)
		{
			script.append(i > 0 ? ", " : "").append(params.getChild(i).getChild(0).getText()).append(' ').append(params.getChild(i).getText());
		}
		script.append(")\n{\n");
		Tree body = function.getChild(2);
		for (int i = 0; i < body.getChildCount(); i++)
		{
			script.append('\t').append(statement(body.getChild(i))).append('\n');
		}
		return script.append('}').toString();
	}

	private String statement(Tree statement)
	{
		switch (statement.getType())
		{
			case ParserUtil.ASSIGN:
				return statement.getText() + " = " + value(statement.getChild(0)) + ";";
			case ParserUtil.SENDMAIL:
				StringBuilder mail = new StringBuilder("sendmail [");
				for (int i = 0; i < statement.getChildCount(); i++)
				{
					mail.append(i > 0 ? ", " : "").append(statement.getChild(i).getText()).append(": ").append(value(statement.getChild(i).getChild(0)));
				}
				return mail.append(']').toString();
			case ParserUtil.EXPRESSION:
				return value(statement.getChild(0)) + ";";
			default:
				return statement.getText() + (statement.getChildCount() > 0 ? " " + value(statement.getChild(0)) : "") + ";";
		}
	}

	private String value(Tree value)
	{
		switch (value.getType())
		{
			case ParserUtil.STRING:
				return '"' + value.getText().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + '"';
			case ParserUtil.PLUS:
				return value(value.getChild(0)) + " + " + operand(value.getChild(1));
			case ParserUtil.METHOD:
				return operand(value.getChild(0)) + "." + arguments(value, 1);
			case ParserUtil.CALL:
				return arguments(value, 0);
			default:
				return value.getText();
		}
	}

	/** A sum inside another expression keeps its parentheses. */
	private String operand(Tree value)
	{
		return value.getType() == ParserUtil.PLUS ? "(" + value(value) + ")" : value(value);
	}

	private String arguments(Tree call, int first)
	{
		StringBuilder text = new StringBuilder(call.getText()).append('(');
		for (int i = first; i < call.getChildCount(); i++)
		{
			text.append(i > first ? ", " : "").append(value(call.getChild(i)));
		}
		return text.append(')').toString();
	}
}
