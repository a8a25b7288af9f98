/*
 * A usage report in public fields: the sender's identity, the sent time, the API version and
 * Rcrds, which holds one DTOSnRcd per day.
 */
package com.velviren.model.data.usage;

import java.util.Date;
import java.util.List;

/*
 * Usage report: who sends it and one record per day
 */
public class DTOUStRpt {

	public String ApiVersion;
	public Date SentTime;
	public String ServiceId;
	public String I1;
	public String I2;
	public String GID;
	public List<DTOSnRcd> Rcrds;
}
