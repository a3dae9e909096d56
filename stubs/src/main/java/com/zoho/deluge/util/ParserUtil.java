// Stand-in for the parser of the outside scripting engine, which no registry serves: reads one
// function, "<return type> <name>(<type> <param>, ...) { <statements> }", into a tree (a FUNCTION
// node holding its return TYPE, PARAMS and BODY). Statements: "<variable> = <value>;", "info <value>;",
// "return [<value>];", "sendmail [<key>: <value>, ...]" and "<value>;". Values: strings, numbers, true,
// false, null, variables, "+", calls of functions and a value's get(<key>). Unpaired braces and
// tokens out of place are refused with a PopulateException of their line.
package com.zoho.deluge.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

import com.zoho.workengine.parser.exception.PopulateException;

public class ParserUtil
{
	public static final int FUNCTION = 1, TYPE = 2, PARAMS = 3, PARAM = 4, BODY = 5, ASSIGN = 6, INFO = 7, RETURN = 8, SENDMAIL = 9, ENTRY = 10, EXPRESSION = 11,
			STRING = 12, NUMBER = 13, LITERAL = 14, VARIABLE = 15, CALL = 16, METHOD = 17, PLUS = 18;
	private static final int WORD = 100, TEXT = 101, DIGITS = 102, MARK = 103, END = 104;

	private final List<CommonToken> tokens = new ArrayList<>();
	private int position;

	public static CommonTree parseUserDefinedWorkflow(String script) throws PopulateException
	{
		CommonTree root = new CommonTree();
		root.addChild(new ParserUtil(script).function());
		return root;
	}

	private ParserUtil(String script) throws PopulateException
	{
		int line = 1;
		Deque<Integer> braces = new ArrayDeque<>();
		for (int i = 0; i < script.length();)
		{
			char c = script.charAt(i);
			int start = i;
			if (c == '\n' || Character.isWhitespace(c))
			{
				line += c == '\n' ? 1 : 0;
				i++;
			}
			else if (script.startsWith("//", i))
			{
				i = script.indexOf('\n', i) < 0 ? script.length() : script.indexOf('\n', i);
			}
			else if (c == '"')
			{
				StringBuilder text = new StringBuilder();
				for (i++; i < script.length() && script.charAt(i) != '"'; i++)
				{
					char next = script.charAt(i);
					if (next == '\\' && i + 1 < script.length())
					{
						next = script.charAt(++i);
						next = next == 'n' ? '\n' : next == 't' ? '\t' : next;
					}
					line += next == '\n' && script.charAt(i) == '\n' ? 1 : 0;
					text.append(next);
				}
				if (i++ >= script.length())
				{
					throw new PopulateException("The text is not closed with '\"'", line);
				}
				add(TEXT, text.toString(), line);
			}
			else if (Character.isDigit(c) || Character.isJavaIdentifierStart(c))
			{
				while (i < script.length() && (Character.isJavaIdentifierPart(script.charAt(i)) || Character.isDigit(c) && script.charAt(i) == '.'))
				{
					i++;
				}
				add(Character.isDigit(c) ? DIGITS : WORD, script.substring(start, i), line);
			}
			else if ("(){}[],;:=+.".indexOf(c) >= 0)
			{
				if (c == '{')
				{
					braces.push(line);
				}
				else if (c == '}' && braces.poll() == null)
				{
					throw new PopulateException("'}' has no '{' to close", line);
				}
				add(MARK, String.valueOf(c), line);
				i++;
			}
			else
			{
				throw new PopulateException("Unexpected character '" + c + "'", line);
			}
		}
		if (!braces.isEmpty())
		{
			throw new PopulateException("'{' is not closed with '}'", braces.pop());
		}
		add(END, "the end of the script", line);
	}

	private void add(int type, String text, int line)
	{
		CommonToken token = new CommonToken(type, text);
		token.setLine(line);
		tokens.add(token);
	}

	private static CommonTree node(int type, CommonToken token)
	{
		CommonToken nodeToken = new CommonToken(type, token.getText());
		nodeToken.setLine(token.getLine());
		return new CommonTree(nodeToken);
	}

	private CommonToken next()
	{
		return tokens.get(position++);
	}

	private boolean at(String mark)
	{
		return tokens.get(position).getType() == MARK && tokens.get(position).getText().equals(mark);
	}

	private CommonToken expect(String mark) throws PopulateException
	{
		if (!at(mark))
		{
			// A missing mark is missed at the end of the token before it.
			PopulateException missing = unexpected("'" + mark + "'");
			throw new PopulateException(missing.getMessage(), tokens.get(Math.max(position - 1, 0)).getLine());
		}
		return next();
	}

	private CommonToken word(String what) throws PopulateException
	{
		if (tokens.get(position).getType() != WORD)
		{
			throw unexpected(what);
		}
		return next();
	}

	private boolean keyword(String word)
	{
		boolean found = tokens.get(position).getType() == WORD && tokens.get(position).getText().equals(word);
		position += found ? 1 : 0;
		return found;
	}

	private PopulateException unexpected(String expected)
	{
		CommonToken found = tokens.get(position);
		return new PopulateException("Expected " + expected + " but found " + (found.getType() == END ? found.getText() : "'" + found.getText() + "'"), found.getLine());
	}

	private CommonTree function() throws PopulateException
	{
		CommonToken returnType = word("the return type");
		CommonTree function = node(FUNCTION, word("the function name"));
		function.addChild(node(TYPE, returnType));
		CommonTree params = node(PARAMS, expect("("));
		while (!at(")"))
		{
			if (params.getChildCount() > 0)
			{
				expect(",");
			}
			CommonToken type = word("a parameter type");
			CommonTree param = node(PARAM, word("a parameter name"));
			param.addChild(node(TYPE, type));
			params.addChild(param);
		}
		next();
		function.addChild(params);
		expect("{");
		List<CommonTree> statements = new ArrayList<>();
		while (!at("}"))
		{
			statements.add(statement());
		}
		CommonTree body = node(BODY, next());
		statements.forEach(body::addChild);
		function.addChild(body);
		if (tokens.get(position).getType() != END)
		{
			throw unexpected("the end of the script");
		}
		return function;
	}

	private CommonTree statement() throws PopulateException
	{
		CommonToken first = tokens.get(position);
		CommonTree statement;
		if (first.getType() == WORD && tokens.get(position + 1).getType() == MARK && tokens.get(position + 1).getText().equals("="))
		{
			position += 2;
			statement = node(ASSIGN, first);
			statement.addChild(expression());
		}
		else if (keyword("sendmail"))
		{
			statement = node(SENDMAIL, first);
			expect("[");
			while (!at("]"))
			{
				CommonTree entry = node(ENTRY, word("a sendmail key"));
				expect(":");
				entry.addChild(expression());
				statement.addChild(entry);
				position += at(",") ? 1 : 0;
			}
			next();
			position += at(";") ? 1 : 0;
			return statement;
		}
		else
		{
			statement = node(keyword("info") ? INFO : keyword("return") ? RETURN : EXPRESSION, first);
			if (statement.getType() != RETURN || !at(";"))
			{
				statement.addChild(expression());
			}
		}
		expect(";");
		return statement;
	}

	private CommonTree expression() throws PopulateException
	{
		CommonTree left = postfix();
		while (at("+"))
		{
			CommonTree plus = node(PLUS, next());
			plus.addChild(left);
			plus.addChild(postfix());
			left = plus;
		}
		return left;
	}

	private CommonTree postfix() throws PopulateException
	{
		CommonTree value = primary();
		while (at("."))
		{
			next();
			CommonTree method = node(METHOD, word("a function name"));
			method.addChild(value);
			arguments(method, 1);
			value = method;
		}
		return value;
	}

	private CommonTree primary() throws PopulateException
	{
		if (at("("))
		{
			next();
			CommonTree inner = expression();
			expect(")");
			return inner;
		}
		CommonToken token = tokens.get(position);
		if (token.getType() == TEXT || token.getType() == DIGITS)
		{
			return node(token.getType() == TEXT ? STRING : NUMBER, next());
		}
		word("a value");
		if (List.of("true", "false", "null").contains(token.getText()))
		{
			return node(LITERAL, token);
		}
		if (!at("("))
		{
			return node(VARIABLE, token);
		}
		CommonTree call = node(CALL, token);
		arguments(call, 0);
		return call;
	}

	private void arguments(CommonTree call, int first) throws PopulateException
	{
		expect("(");
		while (!at(")"))
		{
			if (call.getChildCount() > first)
			{
				expect(",");
			}
			call.addChild(expression());
		}
		next();
	}
}
