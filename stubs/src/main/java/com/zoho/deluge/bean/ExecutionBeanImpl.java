// Stand-in for the outside scripting engine, which no registry serves: runs a function on its arguments, in the order of its
// parameters. info adds its message to the run's Resultant, return ends the function with its
// value, sendmail hands its mail (from, to, cc, subject, message; addresses apart by commas) to the
// host's external interface, and a call of a function by name runs the script that the host's
// symbol table gives for it. "+" adds numbers and joins anything else as text. A failure is an
// ExecutionException of its line.
package com.zoho.deluge.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.antlr.runtime.tree.Tree;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.error.Logger;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.livedata.MailClient;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.workengine.parser.exception.PopulateException;

public class ExecutionBeanImpl
{
	public Resultant executeFunction(ExecutionReferencer referencer, String script, List<Object> arguments) throws Exception
	{
		referencer.getResultant().setResult(run(referencer, script, arguments));
		return referencer.getResultant();
	}

	private Object run(ExecutionReferencer referencer, String script, List<Object> arguments) throws Exception
	{
		Tree function;
		try
		{
			function = ParserUtil.parseUserDefinedWorkflow(script).getChild(0);
		}
		catch (PopulateException e)
		{
			throw new ExecutionException(e.getMessage(), e.getLineNumber());
		}
		Map<String, Object> variables = new HashMap<>();
		Tree params = function.getChild(1);
		for (int i = 0; i < params.getChildCount(); i++)
		{
			variables.put(params.getChild(i).getText(), i < arguments.size() ? arguments.get(i) : null);
		}
		Tree body = function.getChild(2);
		for (int i = 0; i < body.getChildCount(); i++)
		{
			Tree statement = body.getChild(i);
			try
			{
				switch (statement.getType())
				{
					case ParserUtil.ASSIGN:
						variables.put(statement.getText(), evaluate(referencer, statement.getChild(0), variables));
						break;
					case ParserUtil.INFO:
						referencer.getResultant().getLoggers().add(new Logger(String.valueOf(evaluate(referencer, statement.getChild(0), variables))));
						break;
					case ParserUtil.RETURN:
						return statement.getChildCount() == 0 ? null : evaluate(referencer, statement.getChild(0), variables);
					case ParserUtil.SENDMAIL:
						Map<String, Object> mail = new HashMap<>();
						for (int j = 0; j < statement.getChildCount(); j++)
						{
							mail.put(statement.getChild(j).getText(), evaluate(referencer, statement.getChild(j).getChild(0), variables));
						}
						referencer.getExternalInterface().executeMailTask(new MailClient(Objects.toString(mail.get("from"), null), addresses(mail.get("to")), addresses(mail.get("cc")),
								Objects.toString(mail.get("subject"), null), Objects.toString(mail.get("message"), null)));
						break;
					default:
						evaluate(referencer, statement.getChild(0), variables);
				}
			}
			catch (ExecutionException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new ExecutionException(e.getMessage(), statement.getLine());
			}
		}
		return null;
	}

	private static List<String> addresses(Object value)
	{
		List<?> list = value == null ? List.of() : value instanceof List ? (List<?>) value : Arrays.asList(value.toString().split(","));
		return list.stream().map(address -> address.toString().trim()).filter(address -> !address.isEmpty()).collect(Collectors.toList());
	}

	private Object evaluate(ExecutionReferencer referencer, Tree value, Map<String, Object> variables) throws Exception
	{
		String text = value.getText();
		switch (value.getType())
		{
			case ParserUtil.STRING:
				return text;
			case ParserUtil.NUMBER:
				return text.contains(".") ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text);
			case ParserUtil.LITERAL:
				return "null".equals(text) ? null : Boolean.valueOf(text);
			case ParserUtil.VARIABLE:
				if (!variables.containsKey(text))
				{
					throw new ExecutionException("The variable '" + text + "' has no value", value.getLine());
				}
				return variables.get(text);
			case ParserUtil.PLUS:
				Object left = evaluate(referencer, value.getChild(0), variables);
				Object right = evaluate(referencer, value.getChild(1), variables);
				if (left instanceof Long && right instanceof Long)
				{
					return (Long) left + (Long) right;
				}
				if (left instanceof Number && right instanceof Number)
				{
					return ((Number) left).doubleValue() + ((Number) right).doubleValue();
				}
				return Objects.toString(left, "") + Objects.toString(right, "");
			case ParserUtil.METHOD:
				Object target = evaluate(referencer, value.getChild(0), variables);
				if (!"get".equals(text) || !(target instanceof Map) || value.getChildCount() != 2)
				{
					throw new ExecutionException("'" + text + "' with " + (value.getChildCount() - 1) + " arguments is not a function of " + target, value.getLine());
				}
				return ((Map<?, ?>) target).get(evaluate(referencer, value.getChild(1), variables));
			default:
				Hashtable<String, Object> function = referencer.getSymbolTable().populateFunctionDetails(null, text, null);
				if (function == null)
				{
					throw new ExecutionException("The function '" + text + "' is not defined", value.getLine());
				}
				List<Object> arguments = new ArrayList<>();
				for (int i = 0; i < value.getChildCount(); i++)
				{
					arguments.add(evaluate(referencer, value.getChild(i), variables));
				}
				return run(referencer, (String) function.get("executeContent"), arguments);
		}
	}
}
