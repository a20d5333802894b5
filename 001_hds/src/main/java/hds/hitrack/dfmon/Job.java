/*
 * Creates a job record for a device: a description, a creation time, a label of "UX" plus the
 * device number padded to 8 places, and a 10-character random code.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

final class Job {
	private final String alphabet = "bcdfghjkmnpqrstvwxyzBCDFGHJKLMNPQRSTVWXYZ23456789";
	private static final int LIMIT = 90000;

	Device          owner;
	String         label;
	String         code;
	String         description;
	private String note;
	
	private File         file;
	private OutputStream stream;

	private Date         created;
	
	Job(Device owner, String description) {
		Random r;
		StringBuilder s;
		this.owner = owner;
		this.description = description;
		created = new Date();
		label = "UX" + StringUtil.padNumber(this.owner.getDeviceNumber(), 8);
		r = new SecureRandom();
		s = new StringBuilder();
		for (int i = 0; i < 10; i++)
			s.append(alphabet.charAt(r.nextInt(49)));
		code = s.toString();
	}
  
}
