/*
 * Keeps an in-memory map from saved image id to checksum so that checksum lookups need no database
 * query. initialize fills the map once, using a read-only query that projects only the id and
 * checksum columns of every SavedImage. Afterwards, putCheckSum and removeCheckSum keep the map in
 * step with changes made elsewhere, and getCheckSum reads from it.
 */
package resto.back.images.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.ServerComponent;
import resto.config.tableseditor.SavedImage;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;

public class LoadedSavedImageDao implements SavedImageDao, ServerComponent {

	private Map<Guid, String> checkSumCache = new HashMap<>();
	
	@Override
	public  void initialize() {
		// Replaces the whole map rather than merging into it, so any entry put before initialize
		// runs is dropped.
		checkSumCache = loadCheckSums();
	}
	
	public Map<Guid, String> loadCheckSums() {
		Map<Guid, String> result = new HashMap<Guid, String>();
		final List<CriteriaResult> readonly = HibernateSession.execReadonly(() -> {
			final ProjectionBuilder builder = new ProjectionBuilder();
			builder.append(SavedImage.ID.typedValue());
			builder.append(SavedImage.CHECK_SUM.typedValue());
			final Criteria criteria = HibernateSession.get().createCriteria(SavedImage.class);
			return builder.buildAndList(criteria);
		});
		readonly.forEach(criteria -> {
			Guid id = criteria.get(SavedImage.ID.typedValue());
			String checkSum = criteria.get(SavedImage.CHECK_SUM.typedValue());
			result.put(id, checkSum);
		});
		return result;
	}

	@Override
	public @Nullable String getCheckSum(@NotNull Guid id) {
		// Returns null both for an unknown id and for an image stored with a null checksum.
		return checkSumCache.getOrDefault(id, null);
	}

	@Override
	public void putCheckSum(@NotNull SavedImage savedImage) {
		checkSumCache.put(savedImage.getId(), savedImage.getCheckSum());
	}

	@Override
	public void removeCheckSum(@NotNull Guid id) {
		checkSumCache.remove(id);
	}

}
