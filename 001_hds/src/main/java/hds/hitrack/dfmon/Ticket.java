/*
 * Holds a device reference, a creation time, a label of "UX" plus the device index padded to 8
 * places, and a 10-character random code.
 */
package hds.hitrack.dfmon;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

final class Ticket {
	private final String ALPHABET = "bcdfghjklmnpqrstvwxyzBCDFGHJKLMNPQRSTVWXYZ23456789";
	private static final int LIMIT = 90000;

	private Device    owner;
	private String   label;
	private String   code;
	private Date     created;
	
	private Ticket(Device owner) {
		Random r;
		StringBuilder s;
		this.owner = owner;
		created = new Date();
		label = "UX" + StringUtil.padNumber(this.owner.getDeviceIndex(), 8);
		r = new SecureRandom();
		s = new StringBuilder();
		for (int i = 0; i < 10; i++)
			s.append(ALPHABET.charAt(r.nextInt(50)));
		code = s.toString();
	}
  
}
