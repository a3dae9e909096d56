/*
 * Walks the segments of a path left to right, keeping the current entity and id in a
 * URIParseResult. Each step into a child entity adds a NavigationInfo that links back to the one
 * before. Any path that cannot be resolved throws a 4007 error.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Takes a v3 path apart: /api/v3/{entities}[/{id}[/{children}[/{id}]]][/{operation}[/{param}]];
 * the children may also be named by the parent's field that leads to them (mapped_by).
 */
public class EntityLocator
{
	/** The handler of the entity's calls. */
	public static APIHandler getEntityHandler(Entity entity)
	{
		return entity.getHandlerInstance();
	}

	public static URIParseResult getURIParseResult(String path) throws SDPAPIException
	{
		// Strips an optional leading slash and api/v3 prefix, so /api/v3/requests/5/notes gives
		// requests, 5, notes. An empty segment ends the walk.
		String[] segments = path.replaceFirst("^/?(api/v3/?)?", "").split("/");
		URIParseResult result = new URIParseResult();
		for (int i = 0; i < segments.length && !segments[i].isEmpty(); i++)
		{
			Entity entity = Entity.getByName(segments[i]);
			// A name that is not an entity is tried as a field of the current record, but only
			// after an id.
			Field refField = entity == null && result.entityId != null ? result.entity.getFieldByName(segments[i]) : null;
			if (refField == null || refField.getMappedBy() == null)
			{
				// A field without mapped_by does not lead to children, so the segment may still be
				// an operation.
				refField = null;
			}
			else
			{
				entity = refField.getRefEntity();
			}
			if (entity == null)
			{
				if (result.entity == null)
				{
					throw new SDPAPIException(4007);
				}
				// The first unknown segment after an entity is an operation and the next segment
				// is its parameter; any later segments are ignored.
				result.convenienceOperationName = segments[i];
				result.convenienceOperationParam = i + 1 < segments.length ? segments[i + 1] : null;
				break;
			}
			if (result.entity != null)
			{
				// The child's field that refers back to the parent: the mapped_by field, else the
				// first field that refers to the parent entity.
				Field parentField = refField != null ? entity.getFieldByName(refField.getMappedBy()) : entity.getFieldReferring(result.entity);
				// A child segment needs a parent id and a field that links back, so requests/notes
				// without an id fails.
				if (result.entityId == null || parentField == null)
				{
					throw new SDPAPIException(4007);
				}
				result.navigationInfo = new NavigationInfo(result.entity, result.entityId, refField, parentField, result.navigationInfo);
			}
			result.entity = entity;
			result.entityId = null;
			// Only an all-digit segment is an id, so in requests/abc the abc becomes an operation.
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
