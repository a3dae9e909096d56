package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Inline images: MediaDetails rows and the FileDetails rows of their files, whose PATH is relative
 * to the server home.
 */
public class InlineImageUtil
{
	private static final InlineImageUtil INLINE_IMAGE_UTIL = new InlineImageUtil();

	public static InlineImageUtil getInstance()
	{
		return INLINE_IMAGE_UTIL;
	}

	public DataObject getImageDO(List<Long> mediaIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("MediaDetails"));
		query.addJoin(new Join("MediaDetails", "FileDetails", new String[] {"FILEID"}, new String[] {"FILEID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(), QueryConstants.IN));
		return DataAccessUtil.getInstance().get(query);
	}

	public static Row getFileRow(DataObject mediaDO, Long fileId) throws Exception
	{
		return mediaDO.getRow("FileDetails", new Criteria(Column.getColumn("FileDetails", "FILEID"), fileId, QueryConstants.EQUAL));
	}

	/** The present time as an HTTP date (RFC 1123). */
	public static String getMStoRFC()
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
	}

	public static String getAbsolutePath(String path)
	{
		return new File(path).isAbsolute() ? path : SDDataManager.getInstance().getRootDir() + path;
	}
}
