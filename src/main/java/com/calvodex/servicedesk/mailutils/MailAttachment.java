/*
 * Holds the description of one attachment. It is filled once through the nested Builder and then
 * read through getters; the object itself has no setters. The content comes from one of three
 * sources, each with its own fields: a file path, a Base64 string marked by base64EncodedInline,
 * or bytes marked by byteArrayAttachment. Nothing here checks that a flag comes with its content,
 * or that only one source is set.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A part of an outgoing mail besides its body: a file, bytes, or an inline image given as a file or
 * as Base64 text, with its content id.
 */
public class MailAttachment
{
	private String name;
	private String filePath;
	private boolean inline;
	private String contentId;
	private String contentType;
	/**
	 * The size exactly as given to the builder; it is not computed from the file or the bytes, and
	 * it stays 0 when never set.
	 */
	private long size;
	private boolean base64EncodedInline;
	private String base64EncodedInlineString;
	private boolean byteArrayAttachment;
	private byte[] contentBytes;

	public String getName()
	{
		return name;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public boolean isInline()
	{
		return inline;
	}

	public String getContentId()
	{
		return contentId;
	}

	public String getContentType()
	{
		return contentType;
	}

	public long getSize()
	{
		return size;
	}

	public boolean isBase64EncodedInline()
	{
		return base64EncodedInline;
	}

	public String getBase64EncodedInlineString()
	{
		return base64EncodedInlineString;
	}

	public boolean isByteArrayAttachment()
	{
		return byteArrayAttachment;
	}

	public byte[] getContentBytes()
	{
		// Returns the stored array itself, so a caller's changes to it show in the attachment.
		return contentBytes;
	}

	public static class Builder
	{
		/**
		 * Every builder call fills this one instance, and build returns that same object. Setters
		 * called after build still change the attachment, and a second build returns the same
		 * attachment.
		 */
		private final MailAttachment attachment = new MailAttachment();

		public Builder setName(String name)
		{
			attachment.name = name;
			return this;
		}

		public Builder setFilePath(String filePath)
		{
			attachment.filePath = filePath;
			return this;
		}

		public Builder setIsInline(boolean inline)
		{
			attachment.inline = inline;
			return this;
		}

		public Builder setContentId(String contentId)
		{
			attachment.contentId = contentId;
			return this;
		}

		public Builder setContentType(String contentType)
		{
			attachment.contentType = contentType;
			return this;
		}

		public Builder setAttachmentSize(long size)
		{
			attachment.size = size;
			return this;
		}

		public Builder setBase64EncodedInline(boolean base64EncodedInline)
		{
			attachment.base64EncodedInline = base64EncodedInline;
			return this;
		}

		public Builder setBase64EncodedInlineString(String base64EncodedInlineString)
		{
			attachment.base64EncodedInlineString = base64EncodedInlineString;
			return this;
		}

		public Builder setByteArrayAttachment(boolean byteArrayAttachment)
		{
			attachment.byteArrayAttachment = byteArrayAttachment;
			return this;
		}

		public Builder setContentBytes(byte[] contentBytes)
		{
			// The array is stored as given, not copied.
			attachment.contentBytes = contentBytes;
			return this;
		}

		public MailAttachment build()
		{
			return attachment;
		}
	}
}
