/*
 * List record for a change document that adds the period the change applies to; each setter passes
 * the incoming date through DateUtils.copyDate before storing it.
 */
package resto.back.documents;

import java.util.Date;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class AbstractChangeDocumentListRecord extends AbstractDocumentListRecord {

	private Date dateAppliedFrom;
	private Date dateAppliedTo;

	public Date getDateAppliedFrom() {
		return dateAppliedFrom;
	}

	public void setDateAppliedFrom(Date dateAppliedFrom) {
		this.dateAppliedFrom = DateUtils.copyDate(dateAppliedFrom);
	}

	/**
	 * Returns the stored Date object itself, so a caller that mutates it changes this record.
	 */
	public Date getDateAppliedTo() {
		return dateAppliedTo;
	}

	public void setDateAppliedTo(Date dateAppliedTo) {
		this.dateAppliedTo = DateUtils.copyDate(dateAppliedTo);
	}
}
