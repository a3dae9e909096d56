/*
 * Works on comment text with two patterns. parseShortHandMentions turns @ID into the bracket form,
 * which is the only form parseMentions collects, so shorthand must be converted first.
 * filterNewMentions compares the mentions of an old and a new text, and removeUserMentions strips
 * given users. All fields are final and shared through one instance.
 */
package com.calvodex.servicedesk.comment.mentions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mentions in comments: @[user:ID] names a user, @[placeholder:field] a field of the record
 * commented on; @ID is short for @[user:ID].
 */
public class MentionsUtil
{
	private static final MentionsUtil MENTIONS_UTIL = new MentionsUtil();
	/**
	 * Group 1 is the type and group 2 is everything up to the first closing bracket; the value may
	 * not be empty.
	 */
	private static final Pattern MENTION = Pattern.compile("@\\[(user|placeholder):([^\\]]+)\\]");
	private static final Pattern SHORT_HAND = Pattern.compile("(?<![\\w@\\[])@(\\d+)\\b");
	private final MentionsHandler handler = new MentionsHandler();

	public static MentionsUtil getInstance()
	{
		return MENTIONS_UTIL;
	}

	public String parseShortHandMentions(String comment)
	{
		// For example, "hi @42." becomes "hi @[user:42].", and a null text stays null.
		return comment == null ? null : SHORT_HAND.matcher(comment).replaceAll("@[user:$1]");
	}

	/** The mentioned users ("user") and placeholders ("placeholder"), each in order, once. */
	public Map<String, List<String>> parseMentions(String comment)
	{
		Map<String, List<String>> mentions = new HashMap<>();
		Matcher matcher = MENTION.matcher(comment == null ? "" : comment);
		while (matcher.find())
		{
			// A key exists only for a type that occurs, so callers must allow for a missing "user"
			// or "placeholder" key.
			List<String> values = mentions.computeIfAbsent(matcher.group(1), type -> new ArrayList<>());
			// Keeps the first order and drops repeats: "@[user:3] @[user:3]" gives [3].
			if (!values.contains(matcher.group(2)))
			{
				values.add(matcher.group(2));
			}
		}
		return mentions;
	}

	/** The mentions of the new text that the old text did not have. */
	public Map<String, List<String>> filterNewMentions(Map<String, List<String>> oldMentions, Map<String, List<String>> newMentions)
	{
		Map<String, List<String>> added = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : newMentions.entrySet())
		{
			List<String> values = new ArrayList<>(entry.getValue());
			// For example, an old user list [1,2] and a new one [2,3] give [3]. A type found only
			// in the old map is not in the result.
			values.removeAll(oldMentions.getOrDefault(entry.getKey(), List.of()));
			added.put(entry.getKey(), values);
		}
		return added;
	}

	/** The handler of mentions in comments on records of the entity; one for all entities here. */
	public MentionsHandler getHandlerInstance(String parentEntity)
	{
		return handler;
	}

	public String removeUserMentions(String comment, List<String> userIds)
	{
		for (String userId : userIds)
		{
			// Removes every occurrence but leaves the spaces around it.
			comment = comment.replace("@[user:" + userId + "]", "");
		}
		return comment;
	}
}
