/*
 * Holds one promotion as plain fields with no logic: a whole-number discount, start and end dates
 * kept as the strings received, six category flags, and fourteen meal flags with two per weekday.
 * Until a setter runs, ints are 0, flags are false and strings are null. Several setters are named
 * after the source keys rather than the fields they write, so pair a setter with its getter by the
 * field, not by the name. The class is not Parcelable, so it cannot be put into a Bundle as one.
 */
package app.models;

/**
 * A discount promotion, as PromocaoParser reads each "promocao": the percentage, its dates, the
 * categories it covers and, per weekday, whether it holds at lunch (suffix 1) and dinner (suffix 2).
 */
public class Promocao {

    private int promotionId;    // Id_Promocao
    private int clientId;       // Id_Cliente
    private int employeeId;     // Id_Funcionario
    private int discount;       // Promocao (percentage)
    private String startDate;   // DataInicio
    private String endDate;     // DataFim
    /**
     * The six category flags are independent of each other, so any combination can be stored,
     * including none.
     */
    private boolean aLaCarte;   // ALaCart
    private boolean drink;      // Bebida
    private boolean dessert;    // Sobremesa
    private boolean coffee;     // Cafe
    private boolean wineList;   // Digestivo in the reply; InserirPromocao sends it as CartaVinhos
    private boolean menu;       // Menu
    /**
     * A true flag means the promotion holds for that meal on that day; when every flag is false,
     * it holds at no meal.
     */
    private boolean sundayLunch; // Domingo1
    private boolean sundayDinner; // Domingo2
    private boolean mondayLunch; // Segunda1
    private boolean mondayDinner; // Segunda2
    private boolean tuesdayLunch; // Terca1
    private boolean tuesdayDinner; // Terca2
    private boolean wednesdayLunch; // Quarta1
    private boolean wednesdayDinner; // Quarta2
    private boolean thursdayLunch; // Quinta1
    private boolean thursdayDinner; // Quinta2
    private boolean fridayLunch; // Sexta1
    private boolean fridayDinner; // Sexta2
    private boolean saturdayLunch; // Sabado1
    private boolean saturdayDinner; // Sabado2

    public Promocao() {
    }

    public void setPromotionId(int promotionId) {
        this.promotionId = promotionId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public int getDiscount() {
        return discount;
    }

    /**
     * Writes the discount field that getDiscount reads back. The value is a percentage, so 15
     * means 15 percent off, and no range is checked.
     */
    public void setPromotion(int discount) {
        this.discount = discount;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * Dates are stored as given; nothing here parses them or checks that the start comes before
     * the end.
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isALaCarte() {
        return aLaCarte;
    }

    /**
     * Writes aLaCarte, which isALaCarte reads; the setter's name follows the ALaCart key.
     */
    public void setALaCart(boolean aLaCarte) {
        this.aLaCarte = aLaCarte;
    }

    public boolean isDrink() {
        return drink;
    }

    public void setDrink(boolean drink) {
        this.drink = drink;
    }

    public boolean isDessert() {
        return dessert;
    }

    public void setDessert(boolean dessert) {
        this.dessert = dessert;
    }

    public boolean isCoffee() {
        return coffee;
    }

    public void setCoffee(boolean coffee) {
        this.coffee = coffee;
    }

    public boolean isWineList() {
        return wineList;
    }

    /**
     * Writes wineList, which isWineList reads, so a value stored here comes back through a getter
     * with another name.
     */
    public void setDigestive(boolean wineList) {
        this.wineList = wineList;
    }

    public boolean isMenu() {
        return menu;
    }

    public void setMenu(boolean menu) {
        this.menu = menu;
    }

    public boolean isSundayLunch() {
        return sundayLunch;
    }

    /**
     * Days follow the suffix rule: setSunday1 writes sundayLunch, setSunday2 writes sundayDinner,
     * and each pair of setters below does the same for its own day.
     */
    public void setSunday1(boolean sundayLunch) {
        this.sundayLunch = sundayLunch;
    }

    public boolean isSundayDinner() {
        return sundayDinner;
    }

    public void setSunday2(boolean sundayDinner) {
        this.sundayDinner = sundayDinner;
    }

    public boolean isMondayLunch() {
        return mondayLunch;
    }

    public void setMonday1(boolean mondayLunch) {
        this.mondayLunch = mondayLunch;
    }

    public boolean isMondayDinner() {
        return mondayDinner;
    }

    public void setMonday2(boolean mondayDinner) {
        this.mondayDinner = mondayDinner;
    }

    public boolean isTuesdayLunch() {
        return tuesdayLunch;
    }

    public void setTuesday1(boolean tuesdayLunch) {
        this.tuesdayLunch = tuesdayLunch;
    }

    public boolean isTuesdayDinner() {
        return tuesdayDinner;
    }

    public void setTuesday2(boolean tuesdayDinner) {
        this.tuesdayDinner = tuesdayDinner;
    }

    public boolean isWednesdayLunch() {
        return wednesdayLunch;
    }

    public void setWednesday1(boolean wednesdayLunch) {
        this.wednesdayLunch = wednesdayLunch;
    }

    public boolean isWednesdayDinner() {
        return wednesdayDinner;
    }

    public void setWednesday2(boolean wednesdayDinner) {
        this.wednesdayDinner = wednesdayDinner;
    }

    public boolean isThursdayLunch() {
        return thursdayLunch;
    }

    public void setThursday1(boolean thursdayLunch) {
        this.thursdayLunch = thursdayLunch;
    }

    public boolean isThursdayDinner() {
        return thursdayDinner;
    }

    public void setThursday2(boolean thursdayDinner) {
        this.thursdayDinner = thursdayDinner;
    }

    public boolean isFridayLunch() {
        return fridayLunch;
    }

    public void setFriday1(boolean fridayLunch) {
        this.fridayLunch = fridayLunch;
    }

    public boolean isFridayDinner() {
        return fridayDinner;
    }

    public void setFriday2(boolean fridayDinner) {
        this.fridayDinner = fridayDinner;
    }

    public boolean isSaturdayLunch() {
        return saturdayLunch;
    }

    public void setSaturday1(boolean saturdayLunch) {
        this.saturdayLunch = saturdayLunch;
    }

    public boolean isSaturdayDinner() {
        return saturdayDinner;
    }

    public void setSaturday2(boolean saturdayDinner) {
        this.saturdayDinner = saturdayDinner;
    }
}
