/*
 * getCode gives -1 when d is absent; otherwise it returns the code as sent, which is 0 only when
 * the report was taken.
 */
package com.velviren.model.data.usage;

/*
 * The server's answer to a usage report, {"d": {"Code": 0}} when it was taken
 */
public class DTOUStResp {

	private Result d;

	private static class Result {
		private int Code = -1;
	}

	public int getCode() {
		return d == null ? -1 : d.Code;
	}
}
