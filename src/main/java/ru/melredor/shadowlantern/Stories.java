/*
 * Holds the text for teaching three hand shadows: the figure names, how to form each one, and a
 * tip for animating it. The class has only static constants and cannot be instantiated.
 */
package ru.melredor.shadowlantern;

/** User-facing hand teaching content. */
final class Stories {
    private Stories() {
    }

    /**
     * The same index in HANDS, HAND_TEXT and HAND_TIPS describes one figure, so the three arrays
     * must keep equal length and order.
     */
    static final String[] HANDS = {"Птица", "Заяц", "Собака"};
    static final String[] HAND_TEXT = {
            "Скрести запястья ладонями к стене. Сведи большие пальцы друг за другом, а остальные вытягивай в стороны, как крылья.",
            "Подними указательный и средний пальцы буквой V. Согни безымянный и мизинец, а большой палец подогни к ладони.",
            "Поверни кисть боком. Вытяни указательный, средний и безымянный пальцы. Приподними мизинец, а большим пальцем открывай и закрывай пасть."
    };
    static final String[] HAND_TIPS = {"Медленно сгибай кисти, чтобы птица взмахнула крыльями.",
            "Пошевели двумя поднятыми пальцами: заяц прислушивается.",
            "Поверни кисть боком к свету, пока мордочка и ухо хорошо не разделятся."};
}
