package resto.external.egais.model;

import resto.db.DataClass;

/**
 * Ответ ЕГАИС на запрос справки А. Обмена с сервером ЕГАИС в этой сборке нет (см. {@link EgaisDocument}), поэтому таких сущностей
 * не бывает: класс лишь известен реестру классов, по которому CompositeUpdateService ищет ревизии ЕГАИС.
 */
@DataClass
public class EgaisReplyFormA {
}
