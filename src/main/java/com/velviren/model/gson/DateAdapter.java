/*
 * A Gson TypeAdapter that writes a Date as its milliseconds wrapped in /Date(...)/ and reads the
 * same form back; JSON nulls pass through in both directions.
 */
package com.velviren.model.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Dates as the server writes them: /Date(<ms since 1970>)/, an offset after the number is ignored
 */
public class DateAdapter extends TypeAdapter<Date> {

	/**
	 * Group 1 takes an optional minus sign and the digits, and anything before the closing
	 * parenthesis is skipped. Example: /Date(1000+0100)/ reads as 1000 ms.
	 */
	private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");

	@Override
	public void write(JsonWriter out, Date date) throws IOException {
		if (date == null)
			out.nullValue();
		else
			out.value("/Date(" + date.getTime() + ")/");
	}

	@Override
	public Date read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		String text = in.nextString();
		Matcher matcher = DATE.matcher(text);
		// Any other string fails the whole parse with an IOException instead of giving null.
		if (!matcher.matches())
			throw new IOException("Not a date: " + text);
		return new Date(Long.parseLong(matcher.group(1)));
	}
}
