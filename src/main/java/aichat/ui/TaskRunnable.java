/*
 * Runs one of ten tasks chosen by mode, and the mode also fixes how target and payload are cast.
 * Mode 0 downloads an image, saves it to the shared pictures folder, and posts the success flag to
 * the main handler. Mode 1 focuses a field and raises the keyboard. Mode 2 starts a QR login poll
 * if the page still shows that ticket. Modes 3, 5, 6 and 7 wrap target in a Result for a handler.
 * Modes 4 and 8 report failures in the main activity, and the default mode finishes an update
 * download check.
 */
package aichat.ui;

import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;
import com.cyvevel.oww.update.AppUpdateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import core.Failure;
import core.Result;
import core.ChatUtils;
import app.aichat.AiChatException;
import app.aichat.ChatMessage;
import app.aichat.ImageFetcher;
import app.aichat.SafeImageAsset;
import app.auth.AuthMode;
import kotlin.collections.CollectionsKt;
import app.aichat.CallbackHolder;
import data.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import app.update.UpdateCheckTask;
import app.update.UpdateHelper;

public final class TaskRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;

    /**
     * Builds mode 2. The target is the auth activity and the payload is the ticket string behind
     * the QR code.
     */
    public TaskRunnable(AuthActivity activity, String uri) {
        mode = 2;
        this.target = activity;
        this.payload = uri;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                String url = (String) payload;
                // Stays false when fetchImage returns null, so a failed download is reported the
                // same way as a failed save.
                boolean success = false;
                SafeImageAsset image = ImageFetcher.fetchImage(url);
                if (image != null) {
                    // Any failure while saving counts as "not saved"
                    Object outcome;
                    try {
                        String mimeType = image.mimeType;
                        byte[] bytes = image.bytes;
                        // Below Android 10, the image is written as a file in the app's external
                        // pictures directory, and then the media scanner is told about it.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "AI station");
                            // An existing directory is reused. If the directory is missing and
                            // cannot be created, the save counts as failed without throwing.
                            if (!dir.isDirectory() && !dir.mkdirs()) {
                                outcome = Boolean.FALSE;
                            } else {
                                // The name uses the current time in milliseconds, for example
                                // AI-station-<millis>.png when fileExtension returns png.
                                File file = new File(dir, "AI-station-" + System.currentTimeMillis() + "." + image.fileExtension());
                                FileOutputStream stream = new FileOutputStream(file);
                                try {
                                    stream.write(bytes);
                                } catch (Throwable writeError) {
                                    // The stream is closed before the write error is rethrown, and
                                    // the outer catch turns that error into a Failure.
                                    ChatUtils.closeWithSuppressed(stream, writeError);
                                    throw writeError;
                                }
                                // The close call sits outside the inner try, so a close failure
                                // also reaches the outer catch.
                                stream.close();
                                MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{mimeType}, null);
                                outcome = Boolean.TRUE;
                            }
                        } else {
                            // Scoped storage: insert a pending MediaStore entry, write it, then publish it
                            ContentValues values = new ContentValues();
                            values.put("_display_name", "AI-station-" + System.currentTimeMillis() + "." + image.fileExtension());
                            values.put("mime_type", mimeType);
                            values.put("relative_path", Environment.DIRECTORY_PICTURES + "/AI station");
                            // With is_pending set to 1, MediaStore keeps the entry hidden from
                            // other apps until the writing is finished.
                            values.put("is_pending", Integer.valueOf(1));
                            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            if (uri == null) {
                                outcome = Boolean.FALSE;
                            } else {
                                try {
                                    OutputStream stream = activity.getContentResolver().openOutputStream(uri, "w");
                                    if (stream == null) {
                                        // Deletes the inserted entry so that no empty pending item
                                        // is left behind.
                                        activity.getContentResolver().delete(uri, null, null);
                                        outcome = Boolean.FALSE;
                                    } else {
                                        try {
                                            stream.write(bytes);
                                        } catch (Throwable writeError) {
                                            ChatUtils.closeWithSuppressed(stream, writeError);
                                            throw writeError;
                                        }
                                        stream.close();
                                        values.clear();
                                        // The values are cleared and only is_pending is set to 0.
                                        // This publishes the finished image without sending the
                                        // other columns again.
                                        values.put("is_pending", Integer.valueOf(0));
                                        activity.getContentResolver().update(uri, values, null, null);
                                        outcome = Boolean.TRUE;
                                    }
                                } catch (Throwable saveError) {
                                    // Any failure after the insert removes the entry before the
                                    // error is rethrown.
                                    activity.getContentResolver().delete(uri, null, null);
                                    throw saveError;
                                }
                            }
                        }
                    } catch (Throwable error) {
                        outcome = new Failure(error);
                    }
                    // A Failure maps to false. Otherwise the Boolean result of the chosen branch
                    // is used.
                    success = (Boolean) (outcome instanceof Failure ? Boolean.FALSE : outcome);
                }
                // Posted on every path, saved or not, so the main thread always receives the
                // outcome through UpdateCheckTask mode 2.
                activity.mainHandler.post(new UpdateCheckTask(2, activity, success));
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                EditText editText = (EditText) payload;
                // Focus is requested before showing the keyboard. With no
                // InputMethodManager, nothing is shown.
                editText.requestFocus();
                Object systemService = activity.getSystemService("input_method");
                // getSystemService may return null or an object of another type. This check treats
                // both cases as no manager.
                InputMethodManager inputMethodManager = systemService instanceof InputMethodManager ? (InputMethodManager) systemService : null;
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    break;
                }
                break;
            }
            case 2: {
                AuthActivity activity = (AuthActivity) target;
                String qrContent = (String) payload;
                // Skips the poll if the activity is paused, has left the QR page, or shows a newer
                // ticket than this task carries, so a stale ticket is never polled.
                if (activity.resumed && activity.page == AuthMode.QR && Intrinsics.areEqual(activity.qrTicket, qrContent)) {
                    AuthRepository repository = activity.repository;
                    if (repository == null) {
                        // An unset repository throws an uninitialized-property error here.
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    LoginStepHandler callback = new LoginStepHandler(activity, qrContent, 1);
                    Intrinsics.checkNotNullParameter(qrContent, "ticket");
                    // The poll runs through SwitchCallable mode 4. Its result goes to
                    // LoginStepHandler state 1.
                    repository.execute(callback, new SwitchCallable(repository, qrContent, 4));
                    break;
                }
                break;
            }
            case 3: {
                MainResultHandler mainResultHandler = (MainResultHandler) payload;
                // Modes 3, 5, 6 and 7 differ only in the handler type. Each one wraps the raw
                // outcome held in target unchanged.
                Result result = new Result(target);
                mainResultHandler.invoke(result);
                break;
            }
            case 4: {
                // The ScreenFactory payload only supplies the activity. The outcome to check is in
                // target.
                MainActivity activity = ((ScreenFactory) payload).activity;
                Object value = target;
                // Yields the Throwable when target holds a failure and null on success, so a
                // success does nothing.
                Throwable error = Result.exceptionOrNull(value);
                // The dialog is shown only when handleApiError reports that it did not handle the
                // error.
                if (error != null && !activity.handleApiError(error)) {
                    activity.showMessageDialog(MainActivity.errorMessage(error));
                    break;
                }
                break;
            }
            case 5: {
                MainResultHandler mainResultHandler = (MainResultHandler) payload;
                Result result = new Result(target);
                mainResultHandler.invoke(result);
                break;
            }
            case 6: {
                MainResultCallback mainResultCallback = (MainResultCallback) payload;
                Result result = new Result(target);
                mainResultCallback.invoke(result);
                break;
            }
            case 7: {
                ResponseHandler responseHandler = (ResponseHandler) payload;
                Result result = new Result(target);
                responseHandler.invoke(result);
                break;
            }
            case 8: {
                CallbackHolder callbackHolder = (CallbackHolder) payload;
                Throwable error = (Throwable) target;
                // The holder supplies the activity and the AI reply message whose request failed.
                MainActivity activity = (MainActivity) callbackHolder.activity;
                ChatMessage aiMessage = (ChatMessage) callbackHolder.message;
                String id = aiMessage.id;
                // Proceeds only when finishReply returns true for this reply's id.
                if (activity.finishReply(id, false)) {
                    // The message text is computed before the chat list changes.
                    String errorMessage = MainActivity.errorMessage(error);
                    CollectionsKt.removeAll(activity.chatMessages, new ConfigSyncHandler(1, aiMessage));
                    // Removal and saving happen before error handling, so the list is saved
                    // without the matched messages even when handleApiError takes over.
                    activity.saveConversation();
                    if (!activity.handleApiError(error)) {
                        activity.renderChat();
                        activity.showMessageDialog(errorMessage);
                        // Only these session-related codes trigger checkSessionIfNeeded. The catalog
                        // reload follows in every unhandled case.
                        if (error instanceof AiChatException && ChatUtils.setOfItems(new String[]{"access_expired", "session_replaced", "session_revoked", "token_invalid"}).contains(((AiChatException) error).code)) {
                            activity.checkSessionIfNeeded();
                        }
                        activity.loadCatalog(true);
                    }
                }
                break;
            }
            default: {
                // The default mode receives the update activity as payload, and target holds the
                // verification exception or null.
                AppUpdateActivity activity = (AppUpdateActivity) payload;
                Exception exc = (Exception) target;
                // Cleared first so the activity leaves the verifying state on both paths, even
                // when it is finishing.
                activity.verifying = false;
                // A finishing or destroyed activity gets no UI updates.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // A null exception means verification passed. In that case the activity marks
                    // the download complete and starts the install right away.
                    if (exc == null) {
                        activity.downloaded = true;
                        activity.progressBar.setProgress(100);
                        activity.setButtonState("安装更新", true);
                        // For a mandatory update, the secondary button's text is left unchanged.
                        if (!activity.mandatory) {
                            activity.secondaryButton.setText("稍后");
                        }
                        activity.setStatusText("下载完成并校验通过，请确认系统安装提示");
                        activity.startInstall();
                    } else {
                        // On failure, the state goes back to not downloaded: the pending update
                        // record is cleared, the download id is set to -1, and progress is set to
                        // 0.
                        UpdateHelper.clearPendingUpdate(activity, activity.updateInfo);
                        activity.downloadId = -1;
                        activity.progressBar.setProgress(0);
                        activity.setButtonState("重试下载", true);
                        if (!activity.mandatory) {
                            activity.secondaryButton.setText("稍后");
                        }
                        String updateText = exc.getMessage();
                        // An exception with no message falls back to a fixed verification-failed
                        // text.
                        if (updateText == null) {
                            updateText = "校验失败，请重新下载";
                        }
                        activity.setStatusText(updateText);
                    }
                }
                break;
            }
        }
    }

    /**
     * The parameter order is payload, target, mode. For example, mode 0 gets the URL as payload
     * and the activity as target.
     */
    public TaskRunnable(Object payload, Object target, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.target = target;
    }
}
