package com.calvodex.sdpod.v3api;

/** A file of the export folder (ReportUtil.getExportFile) that the API servlet sends as the response; deleted after sending when flagged. */
public class FileResponse extends EntityOrRelationshipResponse {
	public String filePath, fileName;
	public boolean toDelete;

	public FileResponse(String name) {
		super(name);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
	}
}
