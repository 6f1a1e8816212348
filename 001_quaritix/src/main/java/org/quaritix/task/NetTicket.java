/*
 * Ticket that travels in front of each request body, carrying a number, a random 512-bit value and
 * an address. Being an Entry, it is written and read by the same JSON and serialization paths as
 * other entries.
 */
package org.quaritix.task;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.quaritix.entry.Entry;

public class NetTicket extends Entry
{
	private static final long serialVersionUID = 6493846737811177546L;
	private static final int NUM_BITS = 512;
	
	private Long number = new Long(0);
	/**
	 * Each new ticket draws a fresh non-negative value below 2^512 from SecureRandom; when Jackson
	 * binds a ticket through the no-argument constructor and setters, that value is replaced by
	 * the one in the reply.
	 */
	private BigInteger bigNumber = new BigInteger (NUM_BITS, new SecureRandom());
	private String address;
	
	public NetTicket (long num) 
	{
		number = num;
	}
	
	public NetTicket() {}
	
	public Long getNumber() 
	{
		return number;
	}
	
	public void setNumber(Long number) 
	{
		this.number = number;
	}
	
	/**
	 * Shows only the number; a ticket numbered 42 prints as "42".
	 */
	public String toString ()
	{
		return number + "";
	}
	
	public BigInteger getBigNumber() {
		return bigNumber;
	}

	public void setBigNumber(BigInteger bigNumber) {
		this.bigNumber = bigNumber;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
