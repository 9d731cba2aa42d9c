/*
 * Declares the checksum cache for saved images: read a checksum by id, record an image's current
 * checksum, and forget an id.
 */
package resto.back.images.dao;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.tableseditor.SavedImage;
import resto.db.Guid;

public interface SavedImageDao {
	
	@Nullable String getCheckSum(@NotNull Guid id);
	
	void putCheckSum(@NotNull SavedImage savedImage);

	void removeCheckSum(@NotNull Guid id);
	
}
