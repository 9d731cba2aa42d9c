package resto.external.egais.model;

import resto.db.DataClass;

/**
 * Алкогольная продукция из справочника ЕГАИС. Обмена с сервером ЕГАИС в этой сборке нет (см. {@link EgaisDocument}), поэтому таких сущностей
 * не бывает: класс лишь известен реестру классов, по которому CompositeUpdateService ищет ревизии ЕГАИС.
 */
@DataClass
public class EgaisProductEntity {
}
