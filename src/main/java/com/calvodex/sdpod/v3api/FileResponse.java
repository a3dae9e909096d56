/*
 * Extends the ordinary response with what is needed to send a stored file, all fixed when it is
 * built. The three hooks below return defaults: no content type, no cache header, and keep the
 * file. A subclass overrides them to change how the file is sent.
 */
package com.calvodex.sdpod.v3api;

/**
 * The response of a v3 call that answers with a file: where it is kept, the name it is sent under,
 * and the AttachmentAuthConfig password its zip was made with, where it is kept as a protected zip.
 */
public class FileResponse extends EntityOrRelationshipResponse
{
	private final String filePath;
	private final String fileName;
	private final Long authenticationID;

	public FileResponse(String entityName, String filePath, String fileName, Long authenticationID)
	{
		super(entityName);
		this.filePath = filePath;
		this.fileName = fileName;
		this.authenticationID = authenticationID;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public String getFileName()
	{
		return fileName;
	}

	public Long getAuthenticationID()
	{
		return authenticationID;
	}

	/** None given: the type follows the file's name. */
	public String getContentType()
	{
		return null;
	}

	/** None given: the file is sent uncached. */
	public String getCacheControl()
	{
		return null;
	}

	/** The file is kept after it is sent. */
	public boolean isToDelete()
	{
		return false;
	}
}
