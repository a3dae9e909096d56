package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Takes a v3 path apart: /api/v3/{entities}[/{id}[/{children}[/{id}]]][/{operation}[/{param}]].
 */
public class EntityLocator
{
	public static URIParseResult getURIParseResult(String path) throws SDPAPIException
	{
		String[] segments = path.replaceFirst("^/?(api/v3/?)?", "").split("/");
		URIParseResult result = new URIParseResult();
		for (int i = 0; i < segments.length && !segments[i].isEmpty(); i++)
		{
			Entity entity = Entity.getByName(segments[i]);
			if (entity == null)
			{
				if (result.entity == null)
				{
					throw new SDPAPIException(4007);
				}
				result.convenienceOperationName = segments[i];
				result.convenienceOperationParam = i + 1 < segments.length ? segments[i + 1] : null;
				break;
			}
			if (result.entity != null)
			{
				if (result.entityId == null || entity.getFieldReferring(result.entity) == null)
				{
					throw new SDPAPIException(4007);
				}
				result.navigationInfo = new NavigationInfo(result.entity, result.entityId, entity.getFieldReferring(result.entity), result.navigationInfo);
			}
			result.entity = entity;
			result.entityId = null;
			if (i + 1 < segments.length && segments[i + 1].matches("\\d+"))
			{
				result.entityId = Long.valueOf(segments[++i]);
			}
		}
		if (result.entity == null)
		{
			throw new SDPAPIException(4007);
		}
		return result;
	}
}
