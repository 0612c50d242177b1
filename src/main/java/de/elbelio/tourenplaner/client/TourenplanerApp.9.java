package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.ImageSizeDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

/**
 * Applet holding the current tour. Each export handler takes the same (event, param, uuid)
 * arguments. It checks the tour or day, asks for a target file, writes it, and reports any failure
 * in a message box.
 */
public class TourenplanerApp extends javax.swing.JApplet implements java.awt.event.ActionListener
{
	private static javax.swing.JFrame mainwnd=null; // "parent", wenn als Java Applet eingebettet

	public static final Cursor hourglassCursor;
    public static final Cursor defaultCursor;

	private MapPanel mappanel=null;

	private Tour currentTour=new Tour();

	// save profile as PDF:
	public void onTourSaveProfileAsPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		getTourInfo();

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Profil.pdf";

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		// Repeats the chooser until a writable file name is settled. The only other way out is
		// cancelling the chooser, which returns without saving.
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			// If the stored directory no longer exists, the chooser keeps its default directory.
			if (startdir.exists()) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));

			int state=fc.showSaveDialog(mainwnd);
			// Cancel, close and error all return without saving.
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			// The directory is stored on every approval, even if the overwrite question is then
			// declined. startdir is computed once before the loop, so a reopened chooser starts
			// from the preselected file, not from this stored path.
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			// lastIndexOf gives -1 when there is no dot, so a name without a dot gets ".pdf"
			// appended. A name keeps its form when its last dot is within the final five
			// characters. For example, "/x/tour" (length 7, no dot) becomes "/x/tour.pdf", while
			// "/x/tour.pdf" (dot at 6, 6 < 6 is false) and "/x/a.txt" are kept as they are. A dot
			// in a directory name, as in "/a.b/tour", is far from the end, so the extension is
			// still appended.
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".pdf";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				// rc 0 is YES_OPTION. Answering no or closing the question (CLOSED_OPTION, -1)
				// leaves bHabeFile false, so the chooser reopens with the chosen path preselected.
				if (rc==0) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					// bHabeFile stays false here, so the loop reopens the chooser instead of
					// writing.
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				// Passes null as the day, while the day variant passes the selected day. The same
				// save routine therefore covers the whole tour.
				currentTour.saveProfileToPDF(filename, currentTour, null);

				startPdfViewer(filename);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}

	// save profile of day as PDF:
	public void onDaySaveProfileAsPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		// cannot save day profile when tour is empty
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		// determine day which is to be printed
		int iDay=intFromStringArg(param, 0);

		// The day is looked up only after the tour has been found non-empty. Its own item list is
		// then checked, because a non-empty tour can still contain an empty day.
		Day day=currentTour.getDay(iDay);

		// the selected day may be empty
		if (day.getTourItems().isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_DAY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		getTourInfo();

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Profil_"+(iDay+1)+".pdf";

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));

			int state=fc.showSaveDialog(mainwnd);
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".pdf";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==0) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				currentTour.saveProfileToPDF(filename, currentTour, day);

				startPdfViewer(filename);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}

	// save map as PDF:
	public void onTourSaveMapAsPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		getTourInfo();

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Map.pdf";

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));

			int state=fc.showSaveDialog(mainwnd);
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".pdf";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==0) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				// The hourglass is shown only while the map is written. It is reset on success and
				// again in the catch block, so a failed save does not leave it set.
				mainwnd.setCursor(hourglassCursor);

				// The page orientation is stored as a long in the settings and narrowed to int for
				// the save call. Passing null as the day exports the whole tour.
				currentTour.saveMapToPDF(filename, currentTour, null, (int)UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());

				// The cursor is restored before the viewer is started, so the cursor does not stay
				// busy while the viewer launches.
				mainwnd.setCursor(defaultCursor);

				startPdfViewer(filename);
			}
			catch (Exception e)
			{
				mainwnd.setCursor(defaultCursor);
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}

	// save map of day as PDF:
	public void onDaySaveMapAsPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		// cannot save day map when tour is empty
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		// determine day which is to be printed
		int iDay=intFromStringArg(param, 0);

		Day day=currentTour.getDay(iDay);

		// the selected day may be empty
		if (day.getTourItems().isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_DAY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		getTourInfo();

        // The checks for an empty tour or day and the call to getTourInfo happen here, before the
        // file dialog. Callers of onDaySaveMapAsPDFactual must do the same first.
        onDaySaveMapAsPDFactual(iDay, day);
	}

    private void onDaySaveMapAsPDFDummy(Day day)
    {
        ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();
        BufferedImage imgMap = GMMapPanel.getImage(933, 1333, null, day, false, 0.5, null, false, false, enforcer);

        // show image
        javax.swing.JOptionPane.showMessageDialog(mainwnd, "rendered", TPStrings.get("COMMON_MSGBOX_TITLE"), javax.swing.JOptionPane.OK_OPTION, new ImageIcon(imgMap));
    }

    /**
     * Asks for a PDF target and writes the map of one day. It expects a non-empty day and its
     * zero-based index. The index only affects the default name: iDay 0 gives "<name>_Map_1.pdf".
     */
    public void onDaySaveMapAsPDFactual(int iDay, Day day)
    {
		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Map_"+(iDay+1)+".pdf";

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));

			int state=fc.showSaveDialog(mainwnd);
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".pdf";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==0) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				mainwnd.setCursor(hourglassCursor);

				// Uses the same page orientation setting as the whole-tour map export.
				currentTour.saveMapToPDF(filename, currentTour, day, (int)UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());

				mainwnd.setCursor(defaultCursor);

				startPdfViewer(filename);
			}
			catch (Exception e)
			{
				mainwnd.setCursor(defaultCursor);
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
    }

	// save map of day or tour as roadbook:
	public void onDaySaveMapAsRoadbookPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		// determine day which is to be printed (if existing)
		int iDay=intFromStringArg(param, -1);

		// Exactly one of dayToPrint and tourToPrint ends up non-null. The dialog and the save call
		// both rely on that to tell a day from the whole tour.
		Day dayToPrint=null;
		Tour tourToPrint=null;
		// if a day number is given, print only that day - else the whole tour
		if (iDay!=-1)
		{
			// cannot save day map when day is empty
			dayToPrint=currentTour.getDay(iDay);
			// A day counts as empty when it has no tour items. A tour can pass the isEmpty check
			// and still contain such a day.
			if (dayToPrint.getTourItems().size()<=0)
			{
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_EMPTY_DAY"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				return;
			}
		}
		else
		{
			tourToPrint=currentTour;
			if (tourToPrint.isEmpty()==true)
			{
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_EMPTY_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				return;
			}
		}

		getTourInfo();

		// show options for roadbook print!
        RoadbookMapOptionDialog sizedialog = new RoadbookMapOptionDialog(mainwnd, dayToPrint, tourToPrint);
        sizedialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        // The dialog starts from the split settings of whichever of the two was chosen.
        if (dayToPrint!=null)
            sizedialog.initFromDaySplitSettings(dayToPrint.getSplitSettings());
        else
            sizedialog.initFromDaySplitSettings(tourToPrint.getSplitSettings());
        sizedialog.setResizable(true);
        sizedialog.pack();
        sizedialog.center();
        sizedialog.setVisible(true);
		// Cancelling the options returns before any file dialog opens, so nothing is written and
		// the stored export directory stays unchanged.
		if (sizedialog.cancelled==true) return;

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
		{
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Map";
			// The day suffix is added only for a single day: iDay 4 gives "<name>_Map_5". The
			// whole tour has no suffix.
			if (dayToPrint!=null) filename=filename+"_"+(iDay+1);
			filename=filename+".png";
		}

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".png", "PNG-Dateien (*.png)"));

			int state=fc.showSaveDialog(mainwnd);
			// user cancelled?
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".png";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==0) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				mainwnd.setCursor(hourglassCursor);

				// Page count, split lengths, size and orientation are all taken from the options
				// dialog as it was left when closed.
				currentTour.saveMapToRoadbookPDF(filename, tourToPrint, dayToPrint, sizedialog.countSplits, sizedialog.splitLengths, sizedialog.iWidth, sizedialog.iHeight, sizedialog.pageorientation);

				// No viewer is started after this export; only the cursor is restored.
				mainwnd.setCursor(defaultCursor);
			}
			catch (Exception e)
			{
				mainwnd.setCursor(defaultCursor);
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}

	// save map of day as PNG:
	public void onDaySaveMapAsPNG(java.awt.event.ActionEvent event, String param, String uuid)
	{
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		// determine day which is to be printed (if existing)
		int iDay=intFromStringArg(param, -1);

		Day dayToPrint=null;
		Tour tourToPrint=null;
		// if a day number is given, print only that day - else the whole tour
		if (iDay!=-1)
		{
			// cannot save day map when day is empty
			dayToPrint=currentTour.getDay(iDay);
			if (dayToPrint.getTourItems().size()<=0)
			{
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_EMPTY_DAY"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				return;
			}
		}
		else
		{
			// check for empty tour
			tourToPrint=currentTour;
			if (tourToPrint.isEmpty()==true)
			{
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_EMPTY_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				return;
			}
		}

		// ask for size, retrieve via width/height
        ImageSizeDialog sizedialog = new ImageSizeDialog(mainwnd);
        sizedialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		sizedialog.setResizable(true);
		sizedialog.pack();
		sizedialog.setVisible(true);
		if (sizedialog.isCancelled==true) return;

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
		{
			// The default name carries no day suffix, so a single day and the whole tour both
			// suggest "<name>_Map.png".
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Map.png";
		}

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".png", "PNG-Dateien (*.png)"));

			int state=fc.showSaveDialog(mainwnd);
			// user cancelled?
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".png";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==0) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				mainwnd.setCursor(hourglassCursor);

				// The width and height come from the size dialog. Exactly one of tourToPrint and
				// dayToPrint is non-null.
				currentTour.saveMapToPNG(filename, tourToPrint, dayToPrint, sizedialog.iWidth, sizedialog.iHeight);

				mainwnd.setCursor(defaultCursor);

				// open the image in Google Earth
				startGoogleEarth(filename);
			}
			catch (Exception e)
			{
				mainwnd.setCursor(defaultCursor);
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}
}
