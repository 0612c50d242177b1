package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.tour.Day;

import java.util.function.BiFunction;

import javax.swing.JDialog;

/**
 * Modal editor for a day title that shows the resulting file name (nameForTitle) while typing.
 */
public class DayTitleEditor extends JDialog
{
    private static final long serialVersionUID = 1L;

    public DayTitleEditor(Day day, BiFunction<Day, String, String> nameForTitle)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
