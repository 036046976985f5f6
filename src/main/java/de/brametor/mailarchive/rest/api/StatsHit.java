/*
 * Holds one tally row: an address with its total size, mail count and account count, written as
 * JSON under lowercase keys. A static factory supplies comparators that order rows by size or by
 * mail count in either direction. All four fields are boxed and start null.
 */
package de.brametor.mailarchive.rest.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

public class StatsHit implements Cloneable {

	@JsonProperty("address")
	private String address;
	@JsonProperty("size")
	private Long size;
	@JsonProperty("mailcount")
	private Integer mailCount;
	@JsonProperty("mailaccounts")
	private Integer mailAccounts;

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getSize() {
		return size;
	}

	public Integer getMailCount() {
		return mailCount;
	}

	public void setMailCount(Integer mailCount) {
		this.mailCount = mailCount;
	}

	public Integer getMailAccounts() {
		return mailAccounts;
	}

	public void setMailAccounts(Integer mailAccounts) {
		this.mailAccounts = mailAccounts;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Builds a new comparator on each call. The sort field "size" compares getSize().
	 * "sendedMails" and every other name compare getMailCount(). When sortAsc is false, the
	 * operands are swapped to reverse the order. Example: sizes 5 and 9 with sortAsc false give
	 * 9.compareTo(5) > 0, so the row with 9 sorts first.
	 */
	public static Comparator<StatsHit> getCompByField(final String sortField, final Boolean sortAsc) {
		return new Comparator<StatsHit>(){
			@Override
			public int compare(StatsHit statsHit1, StatsHit statsHit2) {
				// A switch on a String calls hashCode, so a null sortField throws
				// NullPointerException, as does a null sortAsc at equals or a row whose compared
				// field is null.
				switch(sortField) {
					case "size":
						if (sortAsc.equals(false)) {
							return statsHit2.getSize().compareTo(statsHit1.getSize());
						} else {
							return statsHit1.getSize().compareTo(statsHit2.getSize());
						}
					case "sendedMails":
						if (sortAsc.equals(false)) {
							return statsHit2.getMailCount().compareTo(statsHit1.getMailCount());
						} else {
							return statsHit1.getMailCount().compareTo(statsHit2.getMailCount());
						}
					default:
						if (sortAsc.equals(false)) {
							return statsHit2.getMailCount().compareTo(statsHit1.getMailCount());
						} else {
							return statsHit1.getMailCount().compareTo(statsHit2.getMailCount());
						}
				}
			}
		};
	}

}
