package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * Основа конвертера, работающего только в одну сторону: по умолчанию он не обрабатывает
 * ни одного класса и не меняет Xml. Наследник переопределяет нужное направление.
 */
public abstract class AbstractModelChangeAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        // Empty set: no class is handled in this direction unless a subclass overrides the method.
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // False reports that the Xml was not changed.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
