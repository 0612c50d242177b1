package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.FeedbackInfo;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.FeedbackAgreementDialog;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

@SuppressWarnings("serial")
public class TourenplanerApp extends JApplet implements ActionListener
{
	/**
	 * Owner window for the modal consent and login dialogs.
	 */
	private static JFrame mainwnd;
	private MapPanel mappanel = null;
	public final UiState uiState = new UiState();
	public JTabbedPane tabbedPane = null;
	private Tour currentTour = new Tour();
	TourenplanerDataSource datasource = null;
	private boolean isFeedback = true;
	/**
	 * Compared by string value in onFunctionKey. The values used there are NONE, ORT, PATH, COL,
	 * PATHSTATE and AUTHOR.
	 */
	private String funktionkeymode = "NONE";
	/**
	 * Null until paths have been exported for editing.
	 */
	private String patheditID = null;
	FeedbackClient feedbackClient;
	private static TourenplanerApp app;
	private FeedbackClient.LoginData elbelioUser;
	private String sLanguage;



	/**
	 * Reports that a path should have been split at a landmark. This needs consent, a login, the
	 * map tab active, exactly one selected path and a current landmark.
	 */
	public void onFeedbackPathNotSplit(ActionEvent event, String param, String uuid)
	{
        if (!testFeedbackApproval()) return;
        
		if (!testLogin()) return;
		
		Component selectedpane = tabbedPane.getSelectedComponent();
        
        // Ignored without a message when any tab other than the map is showing.
        if (selectedpane != mappanel) return;
        
        Path selectedpath = null;
        Landmark selectedItem = currentTour.getCurrentday().getCurrentLandmark();
        List<Path> paths = uiState.getSelectedPaths();
        
        if (paths.size() == 0)
		{
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
		else if (paths.size() != 1)
		{
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
		else
		{
			selectedpath = paths.get(0);			
		}
        
        // Checked even when the path selection already failed, so one call can show two warnings
        // in a row.
        if (selectedItem == null)
    	{
    		JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));			
    	}
        if (selectedpath != null && selectedItem != null)
        {
         	FeedbackInfo info = new FeedbackInfo("PFAD", "PATHNOTSPLIT", selectedpath.getId(), String.valueOf(selectedItem.getId()));
         	
         	// The feedback is always sent through FileDataSource, whatever data source is active.
         	if (!FileDataSource.sendFeedback(info))
         	{
			    JOptionPane.showMessageDialog(TourenplanerApp.getApplicationInstance().getMappanel(), TPStrings.get("ERROR_SENDFEEDBACK"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
         	}
         	return;
        }
	}
	
	public boolean isDBDataSource()
	{
		return datasource instanceof DBDataSource;
	}
	
	public TourenplanerDataSource getDataSource()
	{
		return datasource;
	}	
	
	public HashMap<String, String> getAuthorNames()
	{		
		return datasource.getAuthorNames();
	}
	
	public boolean setLandmarkSize(long id, int size)
	{		
		return datasource.setLandmarkSize(id, size);
	}
	

	/**
	 * Set the height for the landmark with the given id.
	 * 
	 * @param id the landmark id.
	 * @param height the height to set.
	 * @param comment a comment passed to the data source.
	 * @return true/false if successful/not successful.
	 */
	public boolean setLandmarkHeight(long id, int height, String comment)
	{		
		return datasource.setLandmarkHeight(id, height, comment);
	}
	
	
	/**
	 * Set a new name for the landmark with the given id.
	 * 
	 * @param id the landmark id.
	 * @param newName the new name to set.
	 * @param comment a comment passed to the data source.
	 * @return true/false if successful/not successful.
	 */
	public boolean setLandmarkName(long id, String newName, String comment)
	{		
		return datasource.setLandmarkName(id, newName, comment);
	}


	public boolean setPathState(long id, int state)
	{		
		return datasource.setPathState(id, state);
	}
	
	public boolean setPathFerry(long id, int state)
	{		
		return datasource.setPathFerry(id, state);
	}

	public boolean setPathForbidden(long id, int state)
	{		
		return datasource.setPathForbidden(id, state);
	}

	public boolean setPathExcludeFromRouting(long id, int state)
	{
	    return datasource.setPathExcludeFromRouting(id, state);
	}
	
	public boolean setPathOneway(long id, int state)
	{		
		return datasource.setPathOneWay(id, state);
	}
	
	public void saveFeedbackInfo(FeedbackInfo fbinfo)
	{
		datasource.saveFeedbackInfo(fbinfo);
	}
	
	/**
	 * param must be a decimal integer, or parseInt throws NumberFormatException. The landmark in
	 * memory changes only after the data source accepted the value, but the panel is repainted
	 * either way.
	 */
	public void onAdminSetPassSize(ActionEvent event, String param, String uuid)
	{
        Component selectedpane = tabbedPane.getSelectedComponent();
        boolean rc;
        
        if (selectedpane != mappanel) return;
        
        Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
        
        if (mark != null)
        {
            rc = datasource.setLandmarkSize(mark.getId(), Integer.parseInt(param));
            
            if (rc) mark.setSize(Integer.parseInt(param)); 
            
            repaintActivePanel();
        } 
	}


	/**
	 * Each path is updated on its own. A rejected path keeps its old priority while the others
	 * change, and no error is shown.
	 */
	public void onAdminSetPathPriority(ActionEvent event, String param, String uuid)
	{
        Component selectedpane = tabbedPane.getSelectedComponent();
        boolean rc;
        
        if (selectedpane != mappanel) return;

        List<Path> paths = uiState.getSelectedPaths();

        if (paths != null)
        {
        	for(Path path : paths)
        	{
	            rc = datasource.setPathPriority(path.getId(), Integer.parseInt(param));
	            if (rc)
	            {
	            	path.setPriority(Integer.parseInt(param));            
	            }
        	}
            repaintActivePanel();
        } 
	}
		
	/**
	 * Returns false at once for a null user name or password, with no message. A connection error
	 * leaves any previous session untouched.
	 */
	public boolean logIn(String username, String password, boolean storeCookie)
	{
	    if (username == null || password == null) return false;
	    
   		FeedbackClient.LoginData userId = null;
				
		try
		{
			userId = feedbackClient.checkAccountBlocking(username, password);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		    JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("ERROR_FEEDBACK_CONNECTION"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
		    return false;
		}
		
		if(userId != null)
		{	        
			// The menu and title are rebuilt only when no user object existed before. Renewing an
			// expired session replaces the login data but keeps the menu as it is.
			boolean updated = elbelioUser == null;
			elbelioUser = userId;      
	
			if (storeCookie) {
			    feedbackClient.store(elbelioUser);
			}
			
			if(updated) {
			    buildMenu();
			    updateTitle();
			}

		} else {
		    JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("ERROR_FEEDBACK_LOGIN"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
		}
		return userId != null;
	}
	
	public boolean isLoggedIn()
	{
	    // A user object can remain after expiry, so getElbelioId and getLoginCookie may still
	    // return values when this is false.
	    return elbelioUser != null && elbelioUser.expiresAtMillis > System.currentTimeMillis();
	}
	
	public Long getElbelioId()
	{
	    if (elbelioUser == null) return null;
	    return elbelioUser.userId;
	}
	
	public String getLoginCookie()
	{
	    if (elbelioUser == null) return null;
	    return elbelioUser.cookie;
	}
	
	public void onLogIn(ActionEvent event, String param, String uuid)
	{
	    if(this.isLoggedIn()) {
	        JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("MSG_FEEDBACK_ALREADY_LOGGEDIN"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
	        return;
	    }
	    
	    this.testLogin(); 
	}
	
	/**
	 * Removes the stored cookie before clearing the session. Does nothing if nobody ever logged
	 * in.
	 */
	public void onLogOut(ActionEvent event, String param, String uuid)
	{
	    if(elbelioUser != null) {
	        feedbackClient.unstore();
	        elbelioUser = null;
		    buildMenu();
		    updateTitle();
	    }
	}


    /**
     * Asks for feedback consent only when working from a FileDataSource, and at most once per 28
     * days. The timestamp is stored only if the user agrees, so declining brings the dialog back
     * on the next attempt.
     */
    boolean testFeedbackApproval()
    {
        boolean rc = true;
        
        if (app.datasource instanceof FileDataSource)
        {
            long last = UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.get();
            long elapsed = System.currentTimeMillis() - last;
            // 1000 * 60 * 60 * 24 * 28 = 2,419,200,000 ms. The product stays in long range because
            // every factor is a long literal.
            long interval = 1000L * 60L * 60L * 24L * 28L; // 4 weeks (28 days) in milliseconds.

            if (elapsed >= interval)
            {
                FeedbackAgreementDialog agreementdialog = new FeedbackAgreementDialog(mainwnd);
                agreementdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
                agreementdialog.setResizable(false);
                agreementdialog.setModal(true);
                agreementdialog.pack();
                agreementdialog.setVisible(true);
                rc = agreementdialog.bOK;
                
                if (rc) UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.set(System.currentTimeMillis());
            }
        }
        
        return rc;
    }
	
		/**
		 * Only a FileDataSource that is not logged in needs a login. The dialog repeats after
		 * every failed login confirmed with OK, and only Cancel ends the loop with false. Any
		 * other data source passes without a prompt.
		 */
		private boolean testLogin()
		{
			boolean rc = true;
	
	        if (app.datasource instanceof FileDataSource && !this.isLoggedIn())
	        {
	            rc = false;
	            
	            boolean bTryAgain = false;
	            do
	            {
	                LoginDialog logindialog = new LoginDialog(mainwnd);
	                logindialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
	                
	                UserSettings settings = UserSettings.getInstance();
	                logindialog.username = settings.key_FEEDBACK_USER_NAME.get();
	                // An existing but expired session presets the store-cookie box to checked.
	                logindialog.storeCookie = elbelioUser != null;
	                
	                logindialog.setResizable(false);
	                logindialog.setModal(true);
	                logindialog.pack();
	                logindialog.setVisible(true);
	
	                if (logindialog.bOK)
	                {
	                    rc = logIn(logindialog.username, logindialog.password, logindialog.storeCookie);
	                    bTryAgain = !rc;
	                    
	                    // The typed user name is kept even when the login failed, so the next
	                    // dialog offers it again.
	                    settings.key_FEEDBACK_USER_NAME.set(logindialog.username);
	                }
	                else
	                {
	                    bTryAgain = false;
	                }
	            } while (bTryAgain);
	        }
			
			return rc;
		}	
		
		public void onOptionSetAcceptedPathstate(ActionEvent event, String param, String uuid)
		{
			// param must parse as a long, or parseLong throws NumberFormatException.
			UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.set(Long.parseLong(param));
			repaintActivePanel();
		}


		public void onOptionSetAcceptFerry(ActionEvent event, String param, String uuid)
		{
			// Each call flips the setting, so two calls restore it.
			UserSettings.getInstance().key_PATH_ACCEPTFERRY.invert();
			repaintActivePanel();
		}
		
		public void onOptionSetRespectForbidden(ActionEvent event, String param, String uuid)
		{
			UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.invert();
			repaintActivePanel();
		}

	 
		public void onOptionSetLangauge(ActionEvent event, String param, String uuid)
		{
			UserSettings.getInstance().key_LANGUAGE.set(param);
			sLanguage = null;
		}
	
	
	
		/**
		 * As with priorities, only paths the data source accepted get the new author in memory.
		 */
		public void onAdminSetAuthor(ActionEvent event, String param, String uuid)
		{
	        Component selectedpane = tabbedPane.getSelectedComponent();
	        boolean rc;
	        
	        if (selectedpane != mappanel) return;
	
	        List<Path> paths = uiState.getSelectedPaths();
	
	        if (paths != null)
	        {
	        	for(Path path : paths)
	        	{
	        		rc = datasource.setPathAuthor(path.getId(), param);
	                if (rc) path.setAuthor(param);            
	        	}
	            repaintActivePanel();
	        } 
		}
		
		public void onAdminSetAuthorBatch(ActionEvent event, String param, String uuid)
		{
		}
	
			
		public void onAdminSetFunctionKeys(ActionEvent event, String param, String uuid)
		{
			funktionkeymode = param;
		}	

	 
		/**
		 * An open path edit dialog gets the key first; only keys it does not consume reach the
		 * mode table. Mode "NONE", the initial value, disables the table. An unknown mode string
		 * matches no branch and does nothing.
		 */
		public void onFunctionKey(ActionEvent event, String param)
		{
			if (GPSPathEditDialog.currentinstance != null && GPSPathEditDialog.currentinstance.executeFunctionKey(param)) return;
	
			if (funktionkeymode.equals("NONE"))
			{
				if (isFeedback) JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("MSG_FEEDBACK_KEYS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
				return;
			}
			if ("F1".equals(param))
			{
				// In mode ORT, F1..F10 set size 1..10 and F12 sets 0. In mode PATHSTATE, F1..F7
				// send 10..70. In mode PATH, the even keys F2..F12 set priority 10..60. In mode
				// COL, the even keys F4..F10 set the pass size to the key number.
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "1", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "10", null);
				else if (funktionkeymode.equals("AUTHOR"))	onAdminSetAuthor(event, "TLF", null);
			}
			else if ("F2".equals(param))
			{
				if (GPSPathEditDialog.currentinstance != null)
				{
					if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "2", null);
					else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "10", null);
					else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "2", null);
					else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "20", null);
					else if (funktionkeymode.equals("AUTHOR"))	onAdminSetAuthor(event, "RV", null);
				}
			}
			else if ("F3".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "3", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "30", null);
				else if (funktionkeymode.equals("AUTHOR")) {}
			}
			else if ("F4".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "4", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "20", null);
				else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "4", null);
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "40", null);
				else if (funktionkeymode.equals("AUTHOR")) {}
			}
			else if ("F5".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "5", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "50", null);
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F6".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "6", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "30", null);
				else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "6", null);
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "60", null);
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F7".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "7", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "70", null);
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F8".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "8", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "40", null);
				else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "8", null);
				else if (funktionkeymode.equals("PATHSTATE"))	{}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F9".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "9", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE"))	{}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F10".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "10", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "50", null);
				else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "10", null);
				else if (funktionkeymode.equals("PATHSTATE"))	{}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F11".equals(param))
			{
				if (funktionkeymode.equals("ORT")) {}
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE"))	{}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F12".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "0", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "60", null);
				else if (funktionkeymode.equals("COL"))	{}
				else if (funktionkeymode.equals("PATHSTATE")) {}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
		}
		
	
		public void onAdminDisableOrtSelection(ActionEvent event, String param, String uuid)
		{
			// A toggle: every call reverses the previous state.
			uiState.disableOrtSelection = !uiState.disableOrtSelection; 
		}
		
		
		public void onAdminMarkNotclassifiedPaths(ActionEvent event, String param, String uuid)
		{
			uiState.drawsettings.setMarkNotclassifiedPaths(!uiState.drawsettings.isMarkNotclassifiedPaths()); 
	        repaintActivePanel();
		}
	
	
		public void onAdminMarkNotclassifiedLandmarks(ActionEvent event, String param, String uuid)
		{
			uiState.drawsettings.setMarkNotclassifiedLandmarks(!uiState.drawsettings.isMarkNotclassifiedLandmarks());
	        repaintActivePanel();
		}
	
	
	   /**
	    * The id "TEMP_" plus the current milliseconds is written into the KML. The same id later
	    * names the file that onAdminReadEditedPaths reads back.
	    */
	   public void onAdminEditPaths(ActionEvent event, String param, String uuid)
	   {
	       List<Path> paths = uiState.getSelectedPaths(); 
	       
	       if (paths.size() != 0)
	       {
		       try
		       {
		    	   // Set before the file is written, so it remains set even if writing or
		    	   // launching fails.
		    	   patheditID = "TEMP_".concat(String.valueOf(System.currentTimeMillis()));
		    	   
		    	   File tempfile = this.getTempFile("elbelio_", ".kml");
		    	   KMLTool.writePathlistKML(paths, tempfile, patheditID);
			       startGoogleEarth(tempfile.getAbsolutePath());		    	   		    	   		    	   
		    	   
		       }
		       catch (Exception e)
		       {
		           e.printStackTrace();
		           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
		       }
	       }
	       else
	       {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));   
	       }
	   }	   	   

	   
	   /**
	    * Works only after onAdminEditPaths has set patheditID. The edited file is expected as
	    * <patheditID>.kml in a fixed folder.
	    */
	   public void onAdminReadEditedPaths(ActionEvent event, String param, String uuid)
	   {
		   if (patheditID == null)
	       {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSEDITED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
	           return;
	       }

		   String sFilename = "C:\\QD\\Daten\\80 GoogleEarth\\"+ patheditID +".kml";

           File filetoread = new File(sFilename);
           
           if (!filetoread.exists())
           {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_OPENFILE", sFilename), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
	           return;
           }

		   try
	       {	 
			   KMLTool kmltool = new KMLTool();
			   kmltool.init(null);	 
			   kmltool.importPathCoordinates(sFilename);  
			   kmltool.exit(); 
			   
			   // Clears the selection before reloading, so no stale Path objects from before the
			   // import stay selected.
			   uiState.resetSelectedPaths();
			   onMapReset(event, param, null);
			   this.onMapLoadAll(event, param, null);
			   
           }
           catch (Exception e)
           {
               // Import failures are only printed. The file is still deleted below.
               e.printStackTrace();
           }
	       
		   // Runs whether or not the import worked. patheditID is not cleared, so a second read
		   // finds no file and reports an open error.
		   filetoread.delete();
	   }
	   
	   
	   /**
	    * Requires exactly one selected path. The selection is cleared and the map reloaded only
	    * when setting the endpoints succeeded.
	    */
	   public void onAdminResetPathEndpoints(ActionEvent event, String param, String uuid)
	   {
	       List<Path> paths = uiState.getSelectedPaths(); 
	       
	       if (paths.size() == 0)
	       {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));   
	           return;
	       }
	       
	       if (paths.size() != 1)
	       {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
	           return;
	       }
	       
	       Path path = paths.get(0);
	       boolean bSuccess = this.setPathEndpoints(path, true);
	       
	       if (bSuccess)
	       {  
			   uiState.resetSelectedPaths();
			   onMapReset(event, param, null);
			   this.onMapLoadAll(event, param, null);
	       }
	       else
	       {
	    	   JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_NOENDPOINTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
	       }
	   }   
	   
	   
}
