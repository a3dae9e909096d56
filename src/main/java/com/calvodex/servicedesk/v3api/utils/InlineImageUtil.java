/*
 * Turns a v3 inline-image address into a static one. It looks up the image's MediaDetails row
 * joined to its FileDetails row, copies the file under the web root and returns the new relative
 * address. getImageDO builds the join that convertAPIToStaticUrl relies on. getFileRow picks a
 * file's row out of such a result, and getAbsolutePath resolves stored relative paths against the
 * server root. One shared instance is handed out through getInstance, and the class keeps no other
 * state.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Pattern;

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

	/** The v3 address of an inline image: a path that ends with its MediaDetails id. */
	public static final Pattern INLINE_IMAGE_URL_PATTERN = Pattern.compile("^/api/v3/[\\w/]+/\\d+$");

	/**
	 * The static address of the image of a v3 address (its MediaDetails id the last part of the
	 * path): the image's file is copied to webapps/ROOT/&lt;path&gt;, and the address is &lt;path&gt;/&lt;file name&gt;.
	 */
	public String convertAPIToStaticUrl(String apiUrl, String path) throws Exception
	{
		// getPath drops any scheme, host and query, so absolute and relative addresses both reduce
		// to the bare path.
		String apiPath = URI.create(apiUrl).getPath();
		// The id is the text after the last slash, e.g. "/api/v3/x/12/inline/345" gives 345; a
		// tail that is not numeric makes parseLong throw NumberFormatException.
		DataObject mediaDO = getImageDO(List.of(Long.parseLong(apiPath.substring(apiPath.lastIndexOf('/') + 1))));
		// Only one media id is queried, so the first FileDetails row of the result is this image's
		// file.
		File image = new File(getAbsolutePath((String) mediaDO.getFirstValue("FileDetails", "PATH")));
		// A slash is added only when missing: a path of "/img" or "/img/" with file a.png both
		// give "/img/a.png".
		String url = (path.endsWith("/") ? path : path + "/") + image.getName();
		// The web path is appended straight after ROOT and the root directory straight before
		// "webapps", so this assumes url starts with a slash and getRootDir ends with a separator.
		File copy = new File(SDDataManager.getInstance().getRootDir() + "webapps" + File.separator + "ROOT" + url);
		// Missing folders are created first so the copy can be written; REPLACE_EXISTING then
		// overwrites an earlier copy of the same file name.
		copy.getParentFile().mkdirs();
		Files.copy(image.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return url;
	}

	public DataObject getImageDO(List<Long> mediaIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("MediaDetails"));
		// Inner join: a media row whose FILEID has no FileDetails row is left out of the result.
		query.addJoin(new Join("MediaDetails", "FileDetails", new String[] {"FILEID"}, new String[] {"FILEID"}, Join.INNER_JOIN));
		// One IN criterion over all the ids, so a single query serves any number of media.
		query.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(), QueryConstants.IN));
		return DataAccessUtil.getInstance().get(query);
	}

	public static Row getFileRow(DataObject mediaDO, Long fileId) throws Exception
	{
		// Selects from an already fetched result, so no new query is run.
		return mediaDO.getRow("FileDetails", new Criteria(Column.getColumn("FileDetails", "FILEID"), fileId, QueryConstants.EQUAL));
	}

	/** The present time as an HTTP date (RFC 1123). */
	public static String getMStoRFC()
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
	}

	public static String getAbsolutePath(String path)
	{
		// Absolute paths pass unchanged; a relative one such as "files/a.png" becomes the root
		// directory followed directly by it.
		return new File(path).isAbsolute() ? path : SDDataManager.getInstance().getRootDir() + path;
	}
}
