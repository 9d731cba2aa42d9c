package resto.front.order;

import resto.db.DataClass;

/** Курс блюда */
@DataClass
public class CookingCourse {

    /** Тип курса - не определён */
    public static final int NO_TYPE = -1;

    /** Тип курса - випы */
    public static final int VIP_COURSE = 0;

    /** Тип курса - курсовый */
    public static final int ORDINAL_COURSE = 1;

    /** Тип курса - номерной */
    public static final int NUMERIC_COURSE = 2;

    /** Был ли уже начат показ */
    private boolean cookingStarted;

    /** Тип курса */
    private int type;

    /** Номер курса (если этот курс - номерной) */
    private int number;

    protected CookingCourse() {
    }

    public CookingCourse(int courseType) {
        this.type = courseType;
    }

    /** Показ позиции заказа был уже начат? */
    public boolean isCookingStarted() {
        return cookingStarted;
    }

    public void setCookingStarted(boolean cookingStarted) {
        this.cookingStarted = cookingStarted;
    }

    /** Номер курса или -1, если это не номерной курс */
    public int getNumber() {
        // For any type other than numeric this returns -1 whatever number is stored.
        return type != NUMERIC_COURSE ? -1 : number;
    }

    public void setNumber(int number) {
        // The number is ignored unless the type is already numeric, so set the type first.
        if (type == NUMERIC_COURSE) this.number = number;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** Нужно ли делать перерыв после вывода на кухню блюда с этим курсом? */
    public boolean cutAfterEach() {
        switch (type) {
            case VIP_COURSE:
                return true;

            case ORDINAL_COURSE:
                return true;

            case NUMERIC_COURSE:
            default:
                return false;

        }
    }

    /** Номерной курс? */
    public boolean isNumeric() {
        return type == NUMERIC_COURSE;
    }

    /**
     * Lower values come first. Numeric course 3 gives 13, after VIP (0) and ordinal (1); an
     * unknown type counts as ordinal.
     */
    public int getPriority() {
        switch (type) {
            case VIP_COURSE:
                return 0;

            default:
            case ORDINAL_COURSE:
                return 1;

            case NUMERIC_COURSE:
                return 10 + number;

        }
    }

}
