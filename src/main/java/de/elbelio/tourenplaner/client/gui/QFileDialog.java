package de.elbelio.tourenplaner.client.gui;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.QDSwing;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.nfd.NFDPathSet;
import org.lwjgl.util.nfd.NativeFileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction of File Dialogs for reading and writing
 * Automatically decides between platform native dialogs and Swing dialogs.
 */
public class QFileDialog {
    private static final Logger LOG = LoggerFactory.getLogger(QFileDialog.class);
    /**
     * This is null after a cancelled Swing dialog and empty after a cancelled native one.
     */
    final ImmutableList<File> result;

    public enum Multi {
        single, multi;
    }

    public enum Direction {
        load, store;
    }

    public enum Level {
        file, directory;
    }

    /**
     * The selector is built on first use and then reused, so tryNative is evaluated from the
     * settings only once.
     */
    private static FileDialogSelector configured() {
        if (configured == null) {
            configured = new FileDialogSelector();
        }
        return configured;
    }

    private static class FileDialogSelector {
        /**
         * The setting is a regular expression. It is searched with find(), so a partial match is
         * enough, in a string such as "64bit Windows 10" built from the JVM data model and the OS
         * name. An empty setting disables native dialogs.
         */
        private boolean tryNative = !Nullsafe.string(UserSettings.getInstance().key_NATIVE_FILE_DIALOG_ENABLE_OS.get()).isEmpty()
                && Pattern.compile(Nullsafe.string(UserSettings.getInstance().key_NATIVE_FILE_DIALOG_ENABLE_OS.get())).matcher(Nullsafe.string(System.getProperty("sun.arch.data.model")) + "bit " + Nullsafe.string(System.getProperty("os.name"))).find();

        public ImmutableList<File> fileDialogSwing(Multi multi, Direction direction, Level level,
                                                   File startdir, String suggestion, String filenameDescription, List<String> fnEndings,
                                                   Predicate<File> filterIndividualFiles, Predicate<List<File>> acceptCheck) {
            ImmutableList<File> files;
            do {
                final JFileChooser fc = new JFileChooser();
                fc.setMultiSelectionEnabled(multi == Multi.multi);
                fc.setFileSelectionMode(level == Level.directory ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
                if (Nullsafe.hasText(suggestion)) {
                    fc.setSelectedFile(new File(startdir, suggestion));
                }
                File dir = startdir;
                while (dir != null && (dir.isFile() || !dir.exists())) dir = dir.getParentFile();
                if (dir != null)
                    fc.setCurrentDirectory(dir);
                fc.setFileFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        String n = f.getName().toLowerCase();
                        // Directories always pass so the user can navigate. Endings are compared
                        // case-insensitively, and with no endings only directories are listed.
                        return f.isDirectory() || fnEndings.stream().anyMatch(it -> n.endsWith("." + it.toLowerCase()));
                    }

                    @Override
                    public String getDescription() {
                        return filenameDescription;
                    }
                });
                int state;
                if (direction == Direction.store) {
                    state = fc.showSaveDialog(TourenplanerApp.getMainWnd());
                } else {
                    state = fc.showOpenDialog(TourenplanerApp.getMainWnd());
                }
                // Cancel returns null here, while the native path returns an empty list. The
                // accessors treat both as no selection.
                if (state != JFileChooser.APPROVE_OPTION) {
                    return null;
                }
                // filterIndividualFiles is applied only to multi-selections. A single pick goes
                // straight to acceptCheck.
                files = ImmutableList.copyOf(multi == Multi.multi
                        ?
                        Arrays.stream(fc.getSelectedFiles())
                                .filter(filterIndividualFiles::test)
                                .collect(Collectors.toList())
                        : Collections.singletonList(fc.getSelectedFile())
                );
            } while (!acceptCheck.test(files));
            return files;
        }

        /**
         * Uses the native system file dialog, by using lwgl and NativeFileDialog (nfd).
         * Cancel on the native dialog will NOT raise an Exception but just return an empty list.
         * May raise a NativeFailedException on severe platform specific errors.
         *
         * @param multi               if multiple files may be selected. only effective if level==file
         * @param direction           for storing or loading
         * @param level               if directories or files may be selected
         * @param startdir            initial directory
         * @param suggestion          suggestion for filename/newly created directory, may be null
         * @param filenameDescription description of the file type, not used by the native dialog
         * @param fnEndings           file-name endings to filter
         * @param filterIndividualFiles  filters files as they are selected
         * @param acceptCheck         callback to approve the total selection, may return false once or multiple times.
         * @return result selected list of files
         * @throws NativeFailedException if the native dialog failed
         */
        List<File> fileDialogLwgl(Multi multi, Direction direction, Level level,
                                  File startdir, String suggestion, String filenameDescription, List<String> fnEndings,
                                  Predicate<File> filterIndividualFiles, Predicate<List<File>> acceptCheck) throws NativeFailedException {
            // On the event dispatch thread the same method is rerun on a worker thread, where this
            // branch is skipped. Meanwhile a modal placeholder keeps the dispatch thread waiting
            // but still pumping events. The worker or the placeholder's close handler fills
            // resultHolder and hides the placeholder.
            if (SwingUtilities.isEventDispatchThread()) {
                // the native dialog runs in a separate thread while a modal placeholder dialog blocks the event dispatch thread

                // open a temporary placebo dialog
                JFrame mainWnd = TourenplanerApp.getMainWnd();
                Dialog placeholder = new Dialog(mainWnd, TPStrings.get("NFD_PLACEHOLDER_DIALOG"), true) {
                };
                AtomicReference<Map.Entry<NativeFailedException, List<File>>> resultHolder = new AtomicReference<>(null);
                CountDownLatch countDownLatch = new CountDownLatch(1);
                // This copy is needed because acceptCheck is reassigned further down and so cannot
                // be captured by the lambda.
                Predicate<List<File>> finalAcceptCheck = acceptCheck;
                Thread nfdToQdWait = new Thread(() -> {
                    try {
                        List<File> ret = fileDialogLwgl(multi, direction, level, startdir, suggestion,
                                filenameDescription, fnEndings, filterIndividualFiles, finalAcceptCheck);
                        // An entry with a null key means success and its value is the result; a
                        // non-null key carries the failure. Guava's immutableEntry allows either
                        // side to be null.
                        resultHolder.set(Maps.immutableEntry(null, ret));
                    } catch (NativeFailedException e) {
                        e.printStackTrace();
                        resultHolder.set(Maps.immutableEntry(e, null));
                    }
                    // The count drops before the placeholder is hidden, so the check that decides
                    // whether to show it sees a finished worker as zero. Hiding goes through the
                    // event queue, so it also reaches a placeholder shown just after the check.
                    countDownLatch.countDown();
                    SwingUtilities.invokeLater(() -> placeholder.setVisible(false));
                }, "NFD-to-QD-wait");
                placeholder.addWindowListener(new WindowListener() {
                    @Override
                    public void windowOpened(WindowEvent e) {
                    }

                    @Override
                    public void windowClosing(WindowEvent e) {
                        LOG.debug("NFD_PLACEHOLDER_DIALOG windowClosing");
                        List<File> nfdResMarker = askForMarkersForFutureNfd("QUESTION_NO_NFD");
                        resultHolder.set(Maps.immutableEntry(null, nfdResMarker));
                        nfdToQdWait.interrupt();
                        countDownLatch.countDown();
                        placeholder.setVisible(false);
                    }

                    @Override
                    public void windowClosed(WindowEvent e) {
                        LOG.debug("NFD_PLACEHOLDER_DIALOG windowClosed");
                    }

                    @Override
                    public void windowIconified(WindowEvent e) {
                    }

                    @Override
                    public void windowDeiconified(WindowEvent e) {
                    }

                    @Override
                    public void windowActivated(WindowEvent e) {
                    }

                    @Override
                    public void windowDeactivated(WindowEvent e) {
                    }
                });
                nfdToQdWait.start();

                // The placeholder is shown only while the worker is still running. If the worker
                // had already finished, setVisible(true) would block with nothing left to hide the
                // dialog.
                if (countDownLatch.getCount() > 0) {
                    placeholder.setLocation(mainWnd.getLocation());
                    // The placeholder is at most 200 pixels wide, or narrower if the main window
                    // is.
                    placeholder.setMinimumSize(new Dimension(Math.min(mainWnd.getWidth(), 200), 0));
                    placeholder.setVisible(true);
                }
                Map.Entry<NativeFailedException, List<File>> nativeFailedExceptionListEntry = resultHolder.get();
                if (nativeFailedExceptionListEntry.getKey() != null) {
                    throw nativeFailedExceptionListEntry.getKey();
                } else
                    return nativeFailedExceptionListEntry.getValue();
            }

            // The match is by reference, so only the shared requireFileAskForReplace instance is
            // dropped. Other predicates, including wrappers around copies of it, still run.
            if (acceptCheck instanceof SinglePredicateAsListPredicate
                    && ((SinglePredicateAsListPredicate) acceptCheck).acceptCheck == requireFileAskForReplace) {
                // the replace question is skipped for the native dialog
                acceptCheck = files -> true;
            }

            // collapse "/./" segments and drop a trailing "/."
            String defaultPath = startdir.getAbsolutePath().replaceAll("([\\\\/])(?:\\.\\1)+","$1");
            defaultPath = defaultPath.replaceAll("[\\\\/][.]$","");
            if (Nullsafe.hasText(suggestion)) {
                // Example: the suggestion "./tour.gpx" yields ".../tours/./tour.gpx", which
                // becomes ".../tours/tour.gpx".
                defaultPath = (new File(defaultPath, suggestion)).getAbsolutePath()
                        .replace(File.separator + "." + File.separator, File.separator);
            }
            // Example: ["gpx", "tcx"] becomes "gpx,tcx".
            String joinedEndings = Joiner.on(",").join(fnEndings);

            if (multi != Multi.multi) {
                // The dialog reopens whenever the filter or acceptCheck rejects the pick. Cancel
                // returns an empty list and any other result code throws.
                for (; ; ) {
                    // A new single-pointer buffer is allocated on each pass of the loop and
                    // released in finally, whether the pass returns, continues or throws.
                    PointerBuffer result = MemoryUtil.memAllocPointer(1);
                    try {
                        int resok;
                        if (direction == Direction.store) {
                            if (level != Level.directory)
                                resok = NativeFileDialog.NFD_SaveDialog(joinedEndings,
                                        defaultPath,
                                        result);
                            else
                                resok = NativeFileDialog.NFD_PickFolder(defaultPath, result);
                        } else {
                            if (level != Level.directory)
                                resok = NativeFileDialog.NFD_OpenDialog(joinedEndings,
                                        defaultPath,
                                        result);
                            else
                                resok = NativeFileDialog.NFD_PickFolder(defaultPath, result);
                        }
                        if (resok == NativeFileDialog.NFD_OKAY) {
                            File candidate = new File(result.getStringUTF8(0));
                            // The path has already been copied into a Java string, so the native
                            // buffer can be released before any continue that reopens the dialog.
                            NativeFileDialog.nNFD_Free(result.get(0));
                            if (!filterIndividualFiles.test(candidate)) continue;
                            final ImmutableList<File> candidateList = ImmutableList.of(candidate);
                            if (!acceptCheck.test(candidateList)) continue;
                            return candidateList;
                        } else if (resok == NativeFileDialog.NFD_CANCEL) {
                            return ImmutableList.of();
                        } else {
                            String err = NativeFileDialog.NFD_GetError();
                            throw new NativeFailedException(new RuntimeException("got resok==" + resok
                                    + " (0 is NFD_ERROR) NFD_GetError():" + err));
                        }
                    } catch (RuntimeException rte) {
                        throw new NativeFailedException(rte);
                    } finally {
                        MemoryUtil.memFree(result);
                    }
                }
            } else {
                try {
                    for (; ; ) {
                        // The try-with-resources block frees the calloc'd struct itself.
                        // NFD_PathSet_Free below releases the paths it holds, but only after a
                        // successful pick.
                        try (final NFDPathSet pathSet = NFDPathSet.calloc()) {
                            if (level == Level.directory)
                                return unsupportedMarkerAsk; // multiple directories are not supported
                            int resok = NativeFileDialog.NFD_OpenDialogMultiple(joinedEndings,
                                    defaultPath, pathSet);

                            if (resok == NativeFileDialog.NFD_OKAY) {
                                long count = NativeFileDialog.NFD_PathSet_GetCount(pathSet);
                                ImmutableList.Builder<File> builder = ImmutableList.builder();

                                // Null paths and filtered-out files are dropped, so the list may
                                // end up empty. acceptCheck then decides whether to reopen the
                                // dialog.
                                for (long i = 0; i < count; ++i) {
                                    final String path = NativeFileDialog.NFD_PathSet_GetPath(pathSet, i);
                                    if (path != null) {
                                        File element = new File(path);
                                        if (filterIndividualFiles.test(element))
                                            builder.add(element);
                                    }
                                }
                                NativeFileDialog.NFD_PathSet_Free(pathSet);
                                ImmutableList<File> files = builder.build();
                                if (!acceptCheck.test(files)) continue;
                                return files;
                            } else if (resok == NativeFileDialog.NFD_CANCEL) {
                                return ImmutableList.of();
                            } else {
                                // Unlike the single-selection path, a native error here does not
                                // throw. It returns the ask marker so the user can choose the
                                // Swing dialog.
                                return unsupportedMarkerAsk;
                            }
                        }
                    }
                } catch (RuntimeException rte) {
                    throw new NativeFailedException(rte);
                }
            }
        }

    }

    /**
     * Example: "GPS files (*.gpx, *.tcx)" gives ["gpx", "tcx"]. Only letters and digits count, so
     * "*.*" adds nothing.
     */
    public static List<String> extensionsFromDescription(String dlgtitle) {
        final Matcher matcher = Pattern.compile("\\*\\.([a-zA-Z0-9]+)").matcher(dlgtitle);
        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        while (matcher.find())
            builder.add(matcher.group(1));
        return builder.build();
    }

    public Optional<File> singleResult() {
        return result != null && !result.isEmpty() ? Optional.of(result.get(0)) : Optional.empty();
    }

    public File firstOrNull() {
        return result != null && !result.isEmpty() ? result.get(0) : null;
    }

    /**
     * This returns null rather than an empty list when nothing was selected.
     */
    public ImmutableList<File> selected() {
        return result != null && !result.isEmpty() ? result : null;
    }

    // one of the natives returned an error - fall back to java dialogs if possible.
    static class NativeFailedException extends Exception {
        private static final long serialVersionUID = -1;

        NativeFailedException(RuntimeException t) {
            super(t);
        }
    }

    /**
     * The markers are compared by reference, never by file name. fileDialog turns every one of
     * them into a real outcome, so none reaches callers.
     */
    private static final List<File> unsupportedMarkerAsk = ImmutableList.of(new File(":unsupportedMarkerAsk"));
    private static final List<File> unsupportedMarkerPermanent = ImmutableList.of(new File(":unsupportedMarkerPermanent"));
    private static final List<File> unsupportedMarkerOnce = ImmutableList.of(new File(":unsupportedMarkerOnce"));
    private static final List<File> cancelMarker = ImmutableList.of(new File(":cancelMarker"));

    private QFileDialog(ImmutableList<File> result) {
        this.result = result;
    }

    // default filter that prompts for overwriting existing files.
    public static Predicate<File> requireFileAskForReplace = f -> {
        if (f.isDirectory()) {
            JOptionPane.showMessageDialog(TourenplanerApp.getMainWnd(),
                    TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.OK_OPTION, TourenplanerApp.getImageIcon("information2_48.png"));
            return false;
        } else if (f.exists()) {
            int rc = JOptionPane.showOptionDialog(TourenplanerApp.getMainWnd(),
                    TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), QDSwing.dialogOptionsYesNo(), null);
            if (rc == JOptionPane.YES_OPTION) return true;
        } else
            return true;
        return false;
    };

    // default filter that requires an existing, readable file.
    public static Predicate<File> requireExistingFile = f -> {
        if (f.isDirectory()) {
            JOptionPane.showMessageDialog(TourenplanerApp.getMainWnd(),
                    TPStrings.get("ERROR_DIR_INSTEAD_OF_FILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.OK_OPTION, TourenplanerApp.getImageIcon("information2_48.png"));
            return false;
        } else if (!(f.exists() && f.canRead())) {
            JOptionPane.showMessageDialog(TourenplanerApp.getMainWnd(),
                    TPStrings.get("ERROR_FILENOTFOUND"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.OK_OPTION, TourenplanerApp.getImageIcon("information2_48.png"));
            return false;
        }
        return true;
    };

    private static FileDialogSelector configured = null;

    private static List<File> askForMarkersForFutureNfd(String questionNoNfd) {
        final Object[] buttons = QDSwing.dialogOptionButtons("QUESTION_NO_NFD_NOW", "QUESTION_NO_NFD_ALWAYS", "QUESTION_NO_NFD_CANCEL");
        int rc = JOptionPane.showOptionDialog(TourenplanerApp.getMainWnd(),
                TPStrings.get(questionNoNfd),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                TourenplanerApp.getImageIcon("help2_48.png"), buttons, buttons[2]);
        List<File> nfdResMarker;
        // Button 0 means "once" and button 1 means "permanent". Anything else, including closing
        // the box (-1), means cancel, which is also the default button.
        if (rc == 1) {
            nfdResMarker = unsupportedMarkerPermanent;
        } else if (rc == 0) {
            nfdResMarker = unsupportedMarkerOnce;
        } else {
            nfdResMarker = cancelMarker;
        }
        return nfdResMarker;
    }

    /**
     * Shows a dialog to select a single file for reading, using the native file dialog if it is enabled
     * in the user settings for this system and the Swing dialog otherwise.
     *
     * @param startDir            initial directory
     * @param fileSuggestion      default file name, may be null
     * @param filenameDescription description of the file type shown in the Swing dialog
     * @param fileEndings         allowed file name endings without the dot
     * @param predicate           the selected File to approve, e.g. for overwriting or existing, returning false will prompt for another file
     * @return the selected file, or an empty optional if the dialog was cancelled
     */
    public static Optional<File> fileReadDialog(File startDir, String fileSuggestion, String filenameDescription, List<String> fileEndings, Predicate<File> predicate) {
        return fileDialog(Multi.single, Direction.load, Level.file, startDir, fileSuggestion, filenameDescription, fileEndings, f -> true, new SinglePredicateAsListPredicate(predicate))
                .singleResult();
    }

    /**
     * Shows a dialog to select a single file for writing, using the native file dialog if it is enabled
     * in the user settings for this system and the Swing dialog otherwise.
     * If exactly one ending is given and the chosen name has no extension, the ending is appended.
     *
     * @param startDir            initial directory
     * @param fileSuggestion      default file name, may be null
     * @param filenameDescription description of the file type shown in the Swing dialog
     * @param fileEndings         allowed file name endings without the dot
     * @param predicate           the selected File to approve, e.g. for overwriting or existing, returning false will prompt for another file
     * @return the selected file, or an empty optional if the dialog was cancelled
     */
    public static Optional<File> fileWriteDialog(File startDir, String fileSuggestion, String filenameDescription, List<String> fileEndings, Predicate<File> predicate) {
        return fileDialog(Multi.single, Direction.store, Level.file, startDir, fileSuggestion, filenameDescription, fileEndings, f -> true, new SinglePredicateAsListPredicate(predicate))
                .singleResult()
                .map(f -> {
                    if (fileEndings.size() == 1 && !f.getName().endsWith("." + fileEndings.get(0))) {
                        String filename = f.getName();
                        String ending = fileEndings.get(0);
                        // Example with ending "gpx": explengths is 4. "tour" has no dot, since -1
                        // < 0, and becomes "tour.gpx", and "my.tour" becomes "my.tour.gpx".
                        // "tour.bak" keeps its name because its dot lies within the last 4
                        // characters.
                        int explengths = 1 + fileEndings.stream().mapToInt(String::length).max().getAsInt();
                        // A File built with a null parent, for a bare name, simply resolves the
                        // child name.
                        if (filename.lastIndexOf(".") < filename.length() - explengths) {
                            // append the ending when the name has no extension
                            return new File(f.getParent(), filename + "." + ending);
                        }
                    }
                    return f;
                });
    }

    /**
     * Applies a check for a single file to the first file of a selection.
     */
    private static class SinglePredicateAsListPredicate implements Predicate<List<File>> {
        final Predicate<File> acceptCheck;

        private SinglePredicateAsListPredicate(Predicate<File> predicate) {
            acceptCheck = predicate;
        }

        @Override
        public boolean test(List<File> files) {
            // An empty selection fails the check, so the Swing dialog opens again. Only the first
            // file is tested.
            return files.size() > 0 && acceptCheck.test(files.get(0));
        }
    }

    /**
     * Shows a dialog to select multiple existing, readable files, using the native file dialog if it is enabled
     * in the user settings for this system and the Swing dialog otherwise.
     *
     * @param startDir            initial directory
     * @param filenameDescription description of the file type shown in the Swing dialog
     * @param fileEndings         allowed file name endings without the dot
     * @return the dialog with the selected files; files that don't exist or can't be read are left out
     */
    public static QFileDialog filesReadDialogOnlyExisting(File startDir, String filenameDescription, List<String> fileEndings) {
        // Files that fail the filter are dropped silently. Since acceptCheck accepts anything, an
        // all-dropped selection returns an empty result.
        return fileDialog(Multi.multi, Direction.load, Level.file, startDir, null, filenameDescription, fileEndings, f -> f.exists() && f.isFile() && f.canRead(), fs -> true);
    }

    /**
     * Shows a dialog to select a directory for reading, using the native file dialog if it is enabled
     * in the user settings for this system and the Swing dialog otherwise.
     *
     * @param startDir            initial directory
     * @param fileSuggestion      default directory name, may be null
     * @param filenameDescription description shown in the Swing dialog
     * @param predicate           the selected File to approve, returning false will prompt for another directory
     * @return the selected directory, or an empty optional if the dialog was cancelled
     */
    public static Optional<File> directoryDialog(File startDir, String fileSuggestion, String filenameDescription, Predicate<File> predicate) {
        return fileDialog(Multi.single, Direction.load, Level.directory, startDir, fileSuggestion, filenameDescription, ImmutableList.of(), f -> true, new SinglePredicateAsListPredicate(predicate))
                .singleResult();
    }

    /**
     * Shows a dialog to select a directory for writing, using the native file dialog if it is enabled
     * in the user settings for this system and the Swing dialog otherwise.
     *
     * @param startDir            initial directory
     * @param fileSuggestion      default directory name, may be null
     * @param filenameDescription description shown in the Swing dialog
     * @param predicate           the selected File to approve, returning false will prompt for another directory
     * @return the selected directory, or an empty optional if the dialog was cancelled
     */
    public static Optional<File> directoryWriteDialog(File startDir, String fileSuggestion, String filenameDescription, Predicate<File> predicate) {
        // This is a plain lambda rather than a SinglePredicateAsListPredicate, so the native path
        // never drops this predicate.
        return fileDialog(Multi.single, Direction.store, Level.directory, startDir, fileSuggestion, filenameDescription, ImmutableList.of(), f -> true, fs -> fs.size() > 0 && predicate.test(fs.get(0)))
                .singleResult();
    }

    /**
     * Common implementation of the dialog methods. Tries the native dialog if enabled and falls back to the
     * Swing dialog if the native one fails or the user chooses so.
     */
    private static QFileDialog fileDialog(Multi multi, Direction direction, Level level,
                                          File startDir, String fileSuggestion, String filenameDescription, List<String> fileEndings,
                                          Predicate<File> filterIndividualFiles, Predicate<List<File>> acceptOrRejectOutcome) {
        if (fileEndings == null) {
            fileEndings = ImmutableList.of();
        }
        if (acceptOrRejectOutcome == null) {
            acceptOrRejectOutcome = f -> true;
        }
        FileDialogSelector configured = configured();
        if (configured.tryNative) {
            try {
                List<File> fromNative = configured.fileDialogLwgl(multi, direction, level, startDir,
                        fileSuggestion, filenameDescription, fileEndings,
                        filterIndividualFiles, acceptOrRejectOutcome);
                if (fromNative == unsupportedMarkerAsk) {
                    fromNative = askForMarkersForFutureNfd("QUESTION_NO_NFD_ERROR");
                }
                if (fromNative == unsupportedMarkerOnce) {
                    return new QFileDialog(configured.fileDialogSwing(multi, direction, level, startDir,
                            fileSuggestion, filenameDescription, fileEndings,
                            filterIndividualFiles, acceptOrRejectOutcome));
                }
                if (fromNative == unsupportedMarkerPermanent) {
                    // This stores the new setting and also clears the flag on the cached selector,
                    // so the change applies at once.
                    UserSettings.getInstance().key_NATIVE_FILE_DIALOG_ENABLE_OS.set("disabled from dialog");
                    configured().tryNative = false;
                    return new QFileDialog(configured.fileDialogSwing(multi, direction, level, startDir,
                            fileSuggestion, filenameDescription, fileEndings,
                            filterIndividualFiles, acceptOrRejectOutcome));
                }
                if (fromNative == cancelMarker) {
                    return new QFileDialog(ImmutableList.of());
                }
                return new QFileDialog(ImmutableList.copyOf(fromNative));
            } catch (NativeFailedException e) {
                e.printStackTrace();
                // After a native failure, native dialogs are skipped for the rest of the session,
                // but the setting is not changed.
                configured.tryNative = false;
                // fall through to fileDialogSwing
            }
        }
        return new QFileDialog(configured.fileDialogSwing(multi, direction, level, startDir, fileSuggestion, filenameDescription,
                fileEndings, filterIndividualFiles, acceptOrRejectOutcome));
    }

    public boolean isPresent() {
        return result != null && !result.isEmpty();
    }
}
