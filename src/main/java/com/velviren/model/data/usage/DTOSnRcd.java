/*
 * A plain record of one day's date, play sessions and errors, held in public fields.
 */
package com.velviren.model.data.usage;

import java.util.Date;
import java.util.List;

/*
 * One day of the usage report
 */
public class DTOSnRcd {

	public Date RecordDate;
	public List<DTOSn> PlaySessions;
	public List<DTOEr> Errors;
}
