package resto.back.store.recompute.service.fifo;

import java.math.BigDecimal;

/**
 * Callback, вызываемый при каждом перемещении указателя очереди по позициям.
 */
interface PositionCallback {
    /**
     * No-op callback for moves that need no reporting.
     */
    PositionCallback EMPTY = new PositionCallback() {
        @Override
        public void onPositionChanged(int index, BigDecimal previousPosition, BigDecimal currentPosition) {
        }
    };

    /**
     * Вызывается при изменении позиции внутри элемента очереди.
     *
     * @param index            индекс элемента в очереди
     * @param previousPosition предыдущее значение
     * @param currentPosition  текущее значение
     */
    void onPositionChanged(int index, BigDecimal previousPosition, BigDecimal currentPosition);

}
