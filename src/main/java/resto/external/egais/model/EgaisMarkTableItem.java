package resto.external.egais.model;

import resto.db.DataClass;

/**
 * Строка таблицы акцизных марок ЕГАИС. Обмена с сервером ЕГАИС в этой сборке нет (см. {@link EgaisDocument}), поэтому таких сущностей
 * не бывает: класс лишь известен реестру классов, по которому CompositeUpdateService ищет ревизии ЕГАИС.
 */
@DataClass
public class EgaisMarkTableItem {
}
