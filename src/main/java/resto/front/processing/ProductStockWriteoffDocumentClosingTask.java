/*
 * Scheduled job that reopens stale automatic stock write-off documents. On non-chain servers it
 * loads all product stock write-off documents in one transaction, keeps automatic ones that are
 * not editable, and marks editable those whose incoming date falls outside today. Each change is
 * logged, and any exception is caught and logged so the run ends quietly.
 */
package resto.front.processing;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductStockWriteoffDocument;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.replication.ServerInstance;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class ProductStockWriteoffDocumentClosingTask extends TrackedScheduledJob {

	private static final RestoLogger LOG = RestoLogger.getLogger();

	protected ProductStockWriteoffDocumentClosingTask(@NotNull BackgroundTaskTracker tracker) {
		super(tracker);
	}

	public void execute() {
		try {
			// Chain servers skip the whole job.
			if (!ServerInstance.isChain()) {
				final EntityManager em = RestoServiceLocator.get(EntityManager.class);
				em.runTransacted(() -> {
					// Today's bounds are taken once per run; e.g. running at 14:00, a document
					// dated yesterday at 23:00 is before from and gets an info log, while one
					// dated tomorrow gets a warning.
					Date now = new Date();
					Date from = DateUtils.toStartOfTheDay(now);
					Date to = DateUtils.toEndOfTheDay(now);
					em.getAll(ProductStockWriteoffDocument.class).stream()
							.filter(stockWriteoffDocument -> stockWriteoffDocument.isAutomatic() && !stockWriteoffDocument.isEditable())
							.filter(stockWriteoffDocument -> isOutOfPeriod(stockWriteoffDocument, from, to))
							.forEach(stockWriteoffDocument -> makeEditable(stockWriteoffDocument, from));
				});
			}
		} catch (Exception e) {
			LOG.error.format(e, "ProductStockWriteoffdocument closing failed");
		}
	}

	private boolean isOutOfPeriod(ProductStockWriteoffDocument document, Date from, Date to) {
		Date date = document.getHeader().getDateIncoming().toDate();
		// A date exactly equal to either bound is neither before nor after it, so it counts as
		// inside today.
		return date.before(from) || date.after(to);
	}

	private void makeEditable(ProductStockWriteoffDocument document, Date from) {
		// The flag is set first; the log level depends only on whether the date is in the past or
		// the future.
		document.setEditable(true);
		Date date = document.getHeader().getDateIncoming().toDate();
		if (date.before(from)) {
			LOG.info(String.format("Automatic document has been marked as editable: %s", document));
		} else {
			LOG.warn.format("Automatic document with future date has been marked as editable: %s", document);
		}
	}
}
