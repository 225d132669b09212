package widget;

/**
 * Home-screen countdown widget of one size; its simple class name picks the starting style
 * (CountdownConfig's constructor).
 */
public class CountdownWidget_2_1 extends CountdownWidget {
}
