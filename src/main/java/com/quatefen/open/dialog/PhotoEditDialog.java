/*
 * Shows a dialog for editing one photo attachment: picking frame and size display options,
 * rotating or cropping the image, deleting it, or saving the result. Its state comes from the
 * arguments built by newInstance, or from saved instance state, which onCreateView reads first.
 * Rotation and cropping write to one fixed cache file whose uri is kept in editUri, and
 * refreshPreviews shows editUri ahead of localUri and remoteUri. For a reduced image,
 * StorageFetchTask loads metadata, downloads the full image when the metadata marks it as not
 * reduced, copies it out of the image cache and re-enables editing. Results go to the target
 * fragment, or else the activity, through OnPhotoEditListener.
 */
package com.quatefen.open.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.photo.PhotoCropActivity;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.ImageServiceProvider;
import com.quatefen.open.service.StorageServiceProvider;
import com.quatefen.open.service.data.storage.Metadata;
import com.quatefen.open.service.data.storage.Result;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.content.TextSize;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_ui.util.ContentViewFactory;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 画像編集
 */
public class PhotoEditDialog extends
		BaseDialogFragment implements
		View.OnClickListener,
		ImageServiceProvider, StorageServiceProvider {

	/** ロガー */
	private static final String LOG_TAG = "v";
	/** ファイル保存形式：MIME JPEG */
	private static final String mimeJpg = FileUtil.getMimeTypeFromName("jpg");
	/** ファイル保存形式：MIME PNG */
	private static final String mimePng = FileUtil.getMimeTypeFromName("png");
	/** ファイル保存形式：PNG */
	private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
	/** フレーム付き／フレーム無しボタンID */
	private static final List<Integer> frameButtonIds = new ArrayList<>();;
	/**
	 * Filled in onCreateView in the same order as frameButtonIds, so an index from
	 * frameButtonIds.indexOf picks the matching button.
	 */
	private JButton[] frameButtons;
	static {
		frameButtonIds.add(R.id.photo_frame_have);
		frameButtonIds.add(R.id.photo_frame_none);
	}
	/** サイズボタンID */
	private static final List<Integer> sizeButtonIds = new ArrayList<>();;
	/**
	 * Filled in the same order as sizeButtonIds, which updateSizeButtons relies on when it looks
	 * up an index by id.
	 */
	private JButton[] sizeButtons;
	static {
		// onClick maps large, middle and small to TextSize LARGE, MEDIUM and SMALL, and
		// updateSizeButtons maps them back the same way.
		sizeButtonIds.add(R.id.photo_size_large);
		sizeButtonIds.add(R.id.photo_size_middle);
		sizeButtonIds.add(R.id.photo_size_small);
	}
	/** 回転ボタンID */
	private static final List<Integer> rotateButtonIds = new ArrayList<>();;
	/**
	 * Filled in the same order as rotateButtonIds, and enabled or disabled together by
	 * disableEditButtons and setEditedFile.
	 */
	private JButton[] rotateButtons;
	static {
		rotateButtonIds.add(R.id.rotate_left);
		rotateButtonIds.add(R.id.rotate_right);
	}

	/** 設定ボタン */
	private JButton settingButton;
	/** 削除ボタン */
	private JButton deleteButton;
	/** 閉じるボタン */
	private JButton cancelButton;
	/** 設定領域 */
	private TableLayout settingContainer;
	/** プレビュー領域 */
	private LinearLayout previewContainer;
	/** トリミングボタン */
	private JButton trimButton;

	/** リクエスト種別 */
	private int requestCode = -1;
	/** カレンダーID */
	private CalendarId calendarId = null;
	/** イベントID */
	private Long eventId = null;
	/** 画像のコンテンツID */
	private String contentId = null;
	/** 画像のMIME Type */
	private String mimeType = null;
	/** 画像のリモートUri */
	private String remoteUri = null;
	/** 画像のリモートアカウント */
	private String remoteAccount = null;
	/** 画像のローカルUri */
	private String localUri = null;
	/** 画像一時保存ファイルのUri */
	private String tempUri = null;
	/** フレーム付き／フレーム無し(null:変更前のまま) */
	private Boolean appearanceFrame = null;
	/** 画像サイズ(null:変更前のまま) */
	private TextSize appearanceSize = null;
	/** リサイズフラグ */
	private boolean isReduced = false;

	/** 編集された画像フラグ */
	private boolean editPhoto = false;
	/** 編集された画像のMIME Type */
	private String editMimeType = null;
	/** 編集された画像のUri */
	private String editUri = null;

	/**
	 * フラグメントクラスを取得
	 * @param target 結果を受け取るフラグメント
	 * @param requestCode リクエスト種別
	 * @param calendarId カレンダーID
	 * @param eventId イベントID
	 * @param contentId 画像のコンテンツID
	 * @param mimeType 画像のMIME Type
	 * @param remoteUri 画像のリモートUri
	 * @param remoteAccount 画像のリモートアカウント
	 * @param localUri 画像のローカルUri
	 * @param tempUri 編集中画像のUri
	 * @param appearanceFrame フレーム付き／フレーム無し(null:変更前のまま)
	 * @param appearanceSize 画像サイズ(null:変更前のまま)
	 * @param isReduced 縮小フラグ
	 * @return フラグメントクラス
	 */
	public static PhotoEditDialog newInstance(
			Fragment target,
			int requestCode,
			CalendarId calendarId,
			Long eventId,
			String contentId,
			String mimeType,
			String remoteUri,
			String remoteAccount,
			String localUri,
			String tempUri,
			Boolean appearanceFrame,
			TextSize appearanceSize,
			boolean isReduced
	) {
		// Optional values are put only when non-null, so onCreateView finds no key and restores
		// null, which keeps null meaning leave the setting unchanged for frame and size.
		Bundle args = new Bundle();
		args.putInt("title", R.string.photo_edit);
		args.putInt("request_code", requestCode);
		if(calendarId != null) {
			args.putParcelable("calendar_id", calendarId);
		}
		if(eventId != null) {
			args.putLong("event_id", eventId);
		}
		if(contentId != null) {
			args.putString("arg_content_id", contentId);
		}
		if(mimeType != null) {
			args.putString("arg_mime_type", mimeType);
		}
		if(remoteUri != null) {
			args.putString("arg_remote_uri", remoteUri);
		}
		if(remoteAccount != null) {
			args.putString("arg_remote_account", remoteAccount);
		}
		if(localUri != null) {
			args.putString("arg_local_uri", localUri);
		}
		if(tempUri != null) {
			args.putString("arg_temp_uri", tempUri);
		}
		if(appearanceFrame != null) {
			args.putBoolean("arg_appearance_frame", appearanceFrame);
		}
		if(appearanceSize != null) {
			// TextSize travels as its value() string and is rebuilt with TextSize.valueOfSelf when
			// read back.
			args.putString("arg_appearance_size", appearanceSize.value());
		}
		// Always stored, unlike the optional values; if the key is absent, onCreateView reads it
		// as true.
		args.putBoolean("arg_is_reduced", isReduced);

		PhotoEditDialog fragment = new PhotoEditDialog();
		fragment.setArguments(args);
		// Results reach the target by direct OnPhotoEditListener calls, not through
		// onActivityResult, so the request code given here is 0.
		fragment.setTargetFragment(target, 0);
		return fragment;
	}

	/**
	 * フラグメントクラスを取得
	 * @param target 結果を受け取るフラグメント
	 * @param requestCode リクエスト種別
	 * @param contentId 画像のコンテンツID
	 * @param mimeType 画像のMIME Type
	 * @param remoteUri 画像のリモートUri
	 * @param remoteAccount 画像のリモートアカウント
	 * @param localUri 画像のローカルUri
	 * @param tempUri 編集中画像のUri
	 * @param appearanceFrame フレーム付き／フレーム無し(null:変更前のまま)
	 * @param appearanceSize 画像サイズ(null:変更前のまま)
	 * @param isReduced 縮小フラグ
	 * @return フラグメントクラス
	 */
	public static PhotoEditDialog newInstance(
			Fragment target,
			int requestCode,
			String contentId,
			String mimeType,
			String remoteUri,
			String remoteAccount,
			String localUri,
			String tempUri,
			Boolean appearanceFrame,
			TextSize appearanceSize,
			boolean isReduced
	) {
		// Delegates with null calendar and event ids, so those keys are left out of the arguments.
		return newInstance(
				target,
				requestCode,
				null,
				null,
				contentId,
				mimeType,
				remoteUri,
				remoteAccount,
				localUri,
				tempUri,
				appearanceFrame,
				appearanceSize,
				isReduced
		);
	}

	/**
	 * Binds and wires every button before updateFrameButtons and updateSizeButtons run, because
	 * those two index straight into the button arrays.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photo_edit, container, false);

		Bundle arguments = getArguments();

		this.settingButton = (JButton)view.findViewById(R.id.setting);
		this.deleteButton = (JButton)view.findViewById(R.id.delete);
		this.cancelButton = (JButton)view.findViewById(R.id.cancel);
		this.settingContainer = (TableLayout)view.findViewById(R.id.setting_container);
		this.previewContainer = (LinearLayout)view.findViewById(R.id.preview_container);
		this.trimButton = (JButton)view.findViewById(R.id.trimming);
		// Array sizes follow the id lists: 2 frame, 3 size and 2 rotate buttons.
		this.frameButtons = new JButton[frameButtonIds.size()];
		this.sizeButtons = new JButton[sizeButtonIds.size()];
		this.rotateButtons = new JButton[rotateButtonIds.size()];
		for(int i = 0; i < frameButtonIds.size(); i++) {
			this.frameButtons[i] = (JButton)view.findViewById(frameButtonIds.get(i));
		}
		for(int i = 0; i < sizeButtonIds.size(); i++) {
			this.sizeButtons[i] = (JButton)view.findViewById(sizeButtonIds.get(i));
		}
		for(int i = 0; i < rotateButtonIds.size(); i++) {
			this.rotateButtons[i] = (JButton)view.findViewById(rotateButtonIds.get(i));
		}

		this.settingButton.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);
		this.trimButton.setOnClickListener(this);
		for(JButton button : this.frameButtons) {
			button.setOnClickListener(this);
		}
		for(JButton button : this.sizeButtons) {
			button.setOnClickListener(this);
		}
		for(JButton button : this.rotateButtons) {
			button.setOnClickListener(this);
		}

		// Saved state takes precedence over arguments because it carries the edit fields and any
		// localUri or isReduced changed by a fetch or save; the arguments never hold the edit
		// keys.
		if(savedInstanceState != null) {
			this.requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
			this.calendarId = !savedInstanceState.containsKey("calendar_id") ? null : (CalendarId) savedInstanceState.getParcelable("calendar_id");
			this.eventId = !savedInstanceState.containsKey("event_id") ? null : savedInstanceState.getLong("event_id");
			this.contentId = !savedInstanceState.containsKey("arg_content_id") ? null : savedInstanceState.getString("arg_content_id");
			this.mimeType = !savedInstanceState.containsKey("arg_mime_type") ? null : savedInstanceState.getString("arg_mime_type");
			this.remoteUri = !savedInstanceState.containsKey("arg_remote_uri") ? null : savedInstanceState.getString("arg_remote_uri");
			this.remoteAccount = !savedInstanceState.containsKey("arg_remote_account") ? null : savedInstanceState.getString("arg_remote_account");
			this.localUri = !savedInstanceState.containsKey("arg_local_uri") ? null : savedInstanceState.getString("arg_local_uri");
			this.tempUri = !savedInstanceState.containsKey("arg_temp_uri") ? null : savedInstanceState.getString("arg_temp_uri");
			this.appearanceFrame = !savedInstanceState.containsKey("arg_appearance_frame") ? null : savedInstanceState.getBoolean("arg_appearance_frame");
			this.appearanceSize = !savedInstanceState.containsKey("arg_appearance_size") ? null : TextSize.valueOfSelf(savedInstanceState.getString("arg_appearance_size"));
			// An absent key yields true, so the image is treated as reduced and editing starts
			// disabled.
			this.isReduced = savedInstanceState.containsKey("arg_is_reduced") ? savedInstanceState.getBoolean("arg_is_reduced") : true;

			// These three keys exist only in saved state, so a fresh dialog starts with no pending
			// edit.
			this.editPhoto = !savedInstanceState.containsKey("arg_edit_photo") ? false : savedInstanceState.getBoolean("arg_edit_photo");
			this.editMimeType = !savedInstanceState.containsKey("arg_edit_mime_type") ? null : savedInstanceState.getString("arg_edit_mime_type");
			this.editUri = !savedInstanceState.containsKey("arg_edit_uri") ? null : savedInstanceState.getString("arg_edit_uri");
		} else if(arguments != null) {
			this.requestCode = arguments.containsKey("request_code") ? arguments.getInt("request_code") : -1;
			this.calendarId = !arguments.containsKey("calendar_id") ? null : (CalendarId) arguments.getParcelable("calendar_id");
			this.eventId = !arguments.containsKey("event_id") ? null : arguments.getLong("event_id");
			this.contentId = !arguments.containsKey("arg_content_id") ? null : arguments.getString("arg_content_id");
			this.mimeType = !arguments.containsKey("arg_mime_type") ? null : arguments.getString("arg_mime_type");
			this.remoteUri = !arguments.containsKey("arg_remote_uri") ? null : arguments.getString("arg_remote_uri");
			this.remoteAccount = !arguments.containsKey("arg_remote_account") ? null : arguments.getString("arg_remote_account");
			this.localUri = !arguments.containsKey("arg_local_uri") ? null : arguments.getString("arg_local_uri");
			this.tempUri = !arguments.containsKey("arg_temp_uri") ? null : arguments.getString("arg_temp_uri");
			this.appearanceFrame = !arguments.containsKey("arg_appearance_frame") ? null : arguments.getBoolean("arg_appearance_frame");
			this.appearanceSize = !arguments.containsKey("arg_appearance_size") ? null : TextSize.valueOfSelf(arguments.getString("arg_appearance_size"));
			this.isReduced = arguments.containsKey("arg_is_reduced") ? arguments.getBoolean("arg_is_reduced") : true;
		}

		// A null frame or size leaves every button in that group unselected.
		updateFrameButtons(this.appearanceFrame);
		updateSizeButtons(this.appearanceSize);
		// Builds the preview view from the restored values before any fetch, so the current image
		// shows while the full one is loading.
		setupPreview();

		// A reduced image gets trimming and rotation disabled. They are turned back on only by
		// setEditedFile, after the full image is fetched. Without a Quatefen-type calendar with a row
		// value, an event id, a content id and a remote uri, no fetch starts and the buttons stay
		// disabled. The shorter newInstance overload always hits this case.
		if(this.isReduced) {
			disableEditButtons();
			if(calendarId != null && calendarId.isQuatefenType()
					&& calendarId.calendarValue != null
					&& eventId != null
					&& !TextUtils.isEmpty(contentId)
					&& !TextUtils.isEmpty(remoteUri)
					) {
				// The download target is a fixed path under the app cache, the same file for every
				// dialog instance.
				File outputFile = getOriginalTempFile(getActivity());
				// Creates the directories so the later copy into this path has somewhere to go.
				if(!outputFile.getParentFile().exists()) {
					outputFile.getParentFile().mkdirs();
				}
				// Removes any file left from an earlier fetch before the new download is written.
				outputFile.delete();
				// The callback holds the dialog only weakly and skips it once it is detached, so a
				// late download does not change a detached fragment.
				final WeakReference<PhotoEditDialog> reference = new WeakReference<>(this);
				// calendarValue and eventId are passed as the calendar and event row ids for the
				// metadata lookup.
				new StorageFetchTask(this, calendarId.calendarValue, eventId, contentId, remoteUri, outputFile) {
					@Override
					protected void onFileReady(File file) {
						PhotoEditDialog dialog = reference.get();
						if (dialog != null && !dialog.isDetached()) {
							dialog.setEditedFile(file);
						}
					}
				}.execute(new Void[0]);
			}
		}
		return view;
	}

	/**
	 * 取得した画像ファイルを設定
	 * @param file 画像ファイル
	 */
	private void setEditedFile(File file) {
		// A null or missing file changes nothing, so editing stays disabled.
		if(file != null && file.exists()) {
			if(trimButton != null) {
				trimButton.setEnabled(true);
			}
			if(rotateButtons != null) {
				for(JButton btn : rotateButtons) {
					if(btn != null) {
						btn.setEnabled(true);
					}
				}
			}
			// The downloaded copy becomes the local image that rotation and trimming read, and
			// isReduced becomes false, which is saved so a recreated dialog does not fetch again.
			this.localUri = Uri.fromFile(file).toString();
			this.isReduced = false;
			refreshPreviews();
		}
	}

	/**
	 * Writes the keys onCreateView reads, plus the three edit keys, so a recreated dialog keeps a
	 * pending rotation or crop.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("request_code", this.requestCode);
		if(this.calendarId != null) {
			outState.putParcelable("calendar_id", this.calendarId);
		}
		if(this.eventId != null) {
			outState.putLong("event_id", this.eventId);
		}
		if(this.contentId != null) {
			outState.putString("arg_content_id", this.contentId);
		}
		if(this.mimeType != null) {
			outState.putString("arg_mime_type", this.mimeType);
		}
		if(this.remoteUri != null) {
			outState.putString("arg_remote_uri", this.remoteUri);
		}
		if(this.remoteAccount != null) {
			outState.putString("arg_remote_account", this.remoteAccount);
		}
		if(this.localUri != null) {
			outState.putString("arg_local_uri", this.localUri);
		}
		if(tempUri != null) {
			outState.putString("arg_temp_uri", tempUri);
		}
		if(this.appearanceFrame != null) {
			outState.putBoolean("arg_appearance_frame", this.appearanceFrame);
		}
		if(this.appearanceSize != null) {
			outState.putString("arg_appearance_size", this.appearanceSize.value());
		}
		// Written always, so a restore never falls back to the true default.
		outState.putBoolean("arg_is_reduced", this.isReduced);

		outState.putBoolean("arg_edit_photo", this.editPhoto);
		if(this.editMimeType != null) {
			outState.putString("arg_edit_mime_type", this.editMimeType);
		}
		if(this.editUri != null) {
			outState.putString("arg_edit_uri", this.editUri);
		}
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no id list and no switch case, so the click does
		// nothing.
		int vId = v == null ? -1 : v.getId();
		// The three id lists are checked first; only other ids reach the final switch.
		if(frameButtonIds.contains(vId)) {
			Boolean appearanceFrame = null;
			switch(vId) {
				case R.id.photo_frame_have:
					appearanceFrame = true;
					break;
				case R.id.photo_frame_none:
					appearanceFrame = false;
					break;
			}
			// The choice is only held in memory and shown in the preview; it reaches the listener
			// when the setting button is pressed.
			this.appearanceFrame = appearanceFrame;
			updateFrameButtons(this.appearanceFrame);
			refreshPreviews();
		} else if(sizeButtonIds.contains(vId)) {
			TextSize appearanceSize = null;
			switch(vId) {
				case R.id.photo_size_large:
					appearanceSize = TextSize.LARGE;
					break;
				case R.id.photo_size_middle:
					appearanceSize = TextSize.MEDIUM;
					break;
				case R.id.photo_size_small:
					appearanceSize = TextSize.SMALL;
					break;
			}
			this.appearanceSize = appearanceSize;
			updateSizeButtons(this.appearanceSize);
			refreshPreviews();
		} else if(rotateButtonIds.contains(vId)) {
			final int degrees;
			switch(vId) {
				case R.id.rotate_left:
					// Left is passed to the service as 270 degrees; right, or any unmatched id, as
					// 90.
					degrees = 270;
					break;
				case R.id.rotate_right:
				default:
					degrees = 90;
					break;
			}

			// Output always goes to the fixed edit temp file, so once an edit exists the source
			// and output are the same path.
			final File outputFile = getEditTempFile(getActivity());
			// Rotations build on the previous edit: with editUri set the edited file is the
			// source, otherwise the local image.
			String sourceUri = this.editUri != null ? this.editUri : this.localUri;
			// A null uri stays null and is handed to rotateImage as the only parameter.
			String sourcePath = sourceUri != null ? Uri.parse(sourceUri).getPath() : sourceUri;
			// doInBackground and onPostExecute below forward to rotateImage and onRotateFinished.
			new DialogAsyncTask(getActivity(), this) {

				/**
				 * 画像の回転・保存処理を実行
				 * @param params 元画像のパス
				 * @return true:保存された
				 */
				protected Boolean rotateImage(String... params) {
					if(params == null || params.length < 1) {
						return false;
					}
					Fragment fragment = getFragment();
					// The image service comes from the task's fragment through
					// ImageServiceProvider; without one, or with a null service, the rotation
					// reports false.
					if(!(fragment instanceof ImageServiceProvider)) {
						return false;
					}
					IImageService imageService = ((ImageServiceProvider)fragment).getImageService();
					if(imageService == null) {
						return false;
					}
					try {
						// The compress format goes over as its ordinal, so the service receives
						// PNG's position in Bitmap.CompressFormat.
						boolean result = imageService.saveImage(params[0], outputFile.getAbsolutePath(), degrees, compressFormat.ordinal());
						if(result) {
							// On success the edit is recorded as a PNG at the edit temp file;
							// these fields are set from the background thread.
							editPhoto = true;
							editMimeType = mimePng;
							editUri = Uri.fromFile(outputFile).toString();
						}
						return result;
					} catch (RemoteException e) {
						if (AppBuildConfig.debugEnabled) {
							Log.e(LOG_TAG, "Failed to rotate image.", e);
						}
						return false;
					} finally {
						// The cache entry for the output file is dropped whatever the result,
						// because every edit reuses that path.
						Context context = getActivity();
						if(context != null) {
							ImageLoader.getInstance().invalidateCache(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(outputFile));
						}
					}
				}

				/**
				 * image data saved.
				 * @param success 保存の成否。{@code} true:保存された
				 */
				protected void onRotateFinished(Boolean success) {
					// The base onPostExecute runs first; the preview is redrawn only on true, so a
					// failed rotation leaves it as it was.
					super.onPostExecute(success);
					if(success != null && success) {
						refreshPreviews();
					}
				}

				@Override
				protected Object doInBackground(Object[] params) {
					return rotateImage((String[]) params);
				}

				@Override
				protected void onPostExecute(Object o) {
					onRotateFinished((Boolean) o);
				}
			}.execute(new String[]{sourcePath});
		} else {
			switch(vId) {
				case R.id.cancel:
					//だいあろぐを閉じる
					onDismiss(getDialog());
					break;
				case R.id.delete:
					//画像を削除するようコールバックする
					Context context = getActivity();
					// The target fragment is tried as the listener before the activity; with
					// neither, the click throws and the dialog stays open.
					Object fragment = getTargetFragment();
					if (fragment instanceof OnPhotoEditListener) {
						((OnPhotoEditListener) fragment).onPhotoDeleted(this.contentId);
					} else if(context instanceof OnPhotoEditListener) {
						((OnPhotoEditListener) context).onPhotoDeleted(this.contentId);
					} else {
						throw new IllegalStateException("OnPhotoEditListener is not implemented in fragment or activity.");
					}
					// Closes only after the listener has handled the deletion.
					onDismiss(getDialog());
					break;
				case R.id.setting:
					//編集画像を保存する
					new DialogAsyncTask(getActivity(), this) {

						/** image data saved. */
						protected Boolean saveEdit(Void... params) {
							// Returns false without writing when no rotation or crop happened.
							if(!editPhoto) {
								return false;
							}
							// Also returns false when a needed uri is missing, or when the edit
							// already sits at tempUri with the current MIME type.
							if(editUri == null || editMimeType == null
									|| localUri == null || tempUri == null) {
								return false;
							} else if(editUri.equals(tempUri)
									&& editMimeType.equals(mimeType)) {
								return false;
							}

							Fragment fragment = getFragment();
							if(!(fragment instanceof ImageServiceProvider)) {
								return false;
							}
							IImageService imageService = ((ImageServiceProvider)fragment).getImageService();
							if(imageService == null) {
								return false;
							}

							// localUri gives the source for the copied attributes, editUri the
							// edited image and tempUri the save target, each used as a file path.
							File srcFile = new File(Uri.parse(localUri).getPath());
							File destFile = new File(Uri.parse(editUri).getPath());
							File saveFile = new File(Uri.parse(tempUri).getPath());
							// The source and the edited file must both exist; the save target need
							// not.
							if(!srcFile.exists() || !destFile.exists()) {
								return false;
							}
							if(!saveFile.getParentFile().exists()) {
								saveFile.getParentFile().mkdirs();
							}
							try {
								// A non-JPEG edit, which includes every rotation since those are
								// PNG, is moved to the target and then gets the attributes named
								// in EXIF_TAGS; a JPEG edit gets the attributes first and is then
								// copied.
								if(!mimeJpg.equals(editMimeType)) {
									boolean result = imageService.moveImage(destFile.getAbsolutePath(), saveFile.getAbsolutePath());
									if(!result) {
										return false;
									}
									com.quatefen.sdk_common.image.BitmapSizer.copyImageAttributes(QuatefenConstants.EXIF_TAGS, srcFile.getAbsolutePath(), saveFile.getAbsolutePath());
								} else {
									com.quatefen.sdk_common.image.BitmapSizer.copyImageAttributes(QuatefenConstants.EXIF_TAGS, srcFile.getAbsolutePath(), destFile.getAbsolutePath());
									if(!FileUtil.copyFile(destFile, saveFile)) {
										return false;
									}
								}
								// localUri moves to tempUri and mimeType to the saved type only
								// after the write succeeded, and onSaveFinished reports these values.
								mimeType = editMimeType;
								localUri = tempUri;
								return true;
							} catch (RemoteException e) {
								if (AppBuildConfig.debugEnabled) {
									Log.e(LOG_TAG, "Failed to save image.", e);
								}
								return false;
							} finally {
								// Cache entries for all three files are dropped in every outcome,
								// including an exception.
								Context context = getActivity();
								if(context != null) {
									for(File file : new File[]{srcFile, destFile, saveFile}) {
										ImageLoader.getInstance().invalidateCache(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(file));
									}
								}
							}
						}

						/**
						 * caller of execute() will be received the result.
						 * @param success 保存の成否。{@code} true:保存された
						 */
						protected void onSaveFinished(Boolean success) {
							// The listener is called whether or not saveEdit wrote anything; on
							// false it gets the old mimeType and localUri with the current frame
							// and size, so a change to settings alone still reaches the caller.
							super.onPostExecute(success);

							Context context = getActivity();
							// getTargetFragment is called on the dialog explicitly, since this
							// code runs inside the task.
							Object fragment = PhotoEditDialog.this.getTargetFragment();
							if (fragment instanceof OnPhotoEditListener) {
								((OnPhotoEditListener) fragment).onPhotoEdited(
										contentId, mimeType, remoteUri, localUri,
										appearanceFrame, appearanceSize
								);
							} else if(context instanceof OnPhotoEditListener) {
								((OnPhotoEditListener) context).onPhotoEdited(
										contentId, mimeType, remoteUri, localUri,
										appearanceFrame, appearanceSize
								);
							} else {
								throw new IllegalStateException("OnPhotoEditListener is not implemented in fragment or activity.");
							}
							// Closes the dialog after the listener returns; with no listener, the
							// throw above happens first and the dialog stays open.
							PhotoEditDialog.this.onDismiss(PhotoEditDialog.this.getDialog());
						}

						@Override
						protected Object doInBackground(Object[] params) {
							return saveEdit((Void[]) params);
						}

						@Override
						protected void onPostExecute(Object o) {
							onSaveFinished((Boolean) o);
						}
					}.execute(new Void[0]);
					break;
				case R.id.trimming:
					// The crop result is aimed at the same fixed edit temp file that rotation
					// writes to.
					File outputFile = getEditTempFile(getActivity());
					// Cropping starts from the latest edit and its MIME type if any, otherwise
					// from the local image.
					String uri = this.editUri != null ? this.editUri : this.localUri;
					String mime = this.editMimeType != null ? this.editMimeType : this.mimeType;
					Intent intent = new Intent(getActivity(), PhotoCropActivity.class);
					intent.putExtra("arg_source_uri", uri);
					intent.putExtra("arg_mime_type", mime);
					intent.putExtra("arg_result_uri", Uri.fromFile(outputFile).toString());
					// Request code 14 is the one onActivityResult matches.
					this.startActivityForResult(intent, 14);
					break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request 14 from the trimming button are handled; every result is still
		// passed on to super.
		if(requestCode == 14) {
			Bundle bundle = data == null ? null : data.getExtras();
			// A cancelled crop, or one with no extras, leaves the edit fields as they were.
			if(resultCode == Activity.RESULT_OK && bundle != null) {
				this.editPhoto = true;
				// The MIME type reported by the crop decides later whether saveEdit takes the JPEG
				// or the non-JPEG path.
				this.editMimeType = bundle.getString("arg_mime_type");
				this.editUri = bundle.getString("arg_result_uri");
				Context context = getActivity();
				if(context != null) {
					// The crop result reuses a fixed path, so its cached image is dropped before
					// the preview reloads it.
					ImageLoader.getInstance().invalidateCache(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(editUri));
				}
				refreshPreviews();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public IStorageService getStorageService() {
		// Services are forwarded from the activity; with no activity, or one that is not a
		// provider, null comes back and the tasks stop.
		Context context = getActivity();
		if(context instanceof StorageServiceProvider) {
			return ((StorageServiceProvider) context).getStorageService();
		} else {
			return null;
		}
	}

	@Override
	public IImageService getImageService() {
		Context context = getActivity();
		if(context instanceof ImageServiceProvider) {
			return ((ImageServiceProvider) context).getImageService();
		} else {
			return null;
		}
	}

	/** 編集結果の一時保存ファイル */
	private File getEditTempFile(Context context) {
		// The path is fixed under the app cache, so each call gives the same file and each
		// rotation or crop overwrites the last.
		return new File(context.getCacheDir(), "quatefen/edit/temp/photo_edit_temp");
	}
	/** 元画像取得用の一時保存ファイル */
	private File getOriginalTempFile(Context context) {
		// A separate file from the edit temp, so a download and an edit result never share a path.
		return new File(context.getCacheDir(), "quatefen/edit/temp/photo_edit_temp_2");
	}

	/** フレームボタンを更新 */
	private void updateFrameButtons(Boolean appearanceFrame) {
		// Clears every button first, then selects at most one.
		for(JButton btn : this.frameButtons) {
			btn.setSelected(false);
		}
		if(appearanceFrame != null) {
			if(appearanceFrame) {
				// The index of the id in frameButtonIds finds the matching button, as both were
				// filled in the same order.
				this.frameButtons[frameButtonIds.indexOf(R.id.photo_frame_have)].setSelected(true);
			} else {
				this.frameButtons[frameButtonIds.indexOf(R.id.photo_frame_none)].setSelected(true);
			}
		}
	}
	/** サイズボタンを更新 */
	private void updateSizeButtons(TextSize appearanceSize) {
		for(JButton btn : this.sizeButtons) {
			btn.setSelected(false);
		}
		if(appearanceSize != null) {
			// A TextSize with no case here leaves every size button unselected.
			switch(appearanceSize) {
				case SMALL:
					this.sizeButtons[sizeButtonIds.indexOf(R.id.photo_size_small)].setSelected(true);
					break;
				case MEDIUM:
					this.sizeButtons[sizeButtonIds.indexOf(R.id.photo_size_middle)].setSelected(true);
					break;
				case LARGE:
					this.sizeButtons[sizeButtonIds.indexOf(R.id.photo_size_large)].setSelected(true);
					break;
			}
		}
	}
	/** 画像編集ボタンを無効化 */
	private void disableEditButtons() {
		// Each field is null-checked, so this can run even if a button was not found.
		if (this.trimButton != null) {
			this.trimButton.setEnabled(false);
		}
		if(this.rotateButtons != null) {
			for (JButton btn : this.rotateButtons) {
				if(btn != null) {
					btn.setEnabled(false);
				}
			}
		}
	}

	/** 値を受け取るコールバック */
	interface ValueCallback<T> {
		/**
		 * Lets refreshPreviews define an anonymous implementation that calls itself to walk nested
		 * view groups.
		 */
		void accept(T value);
	}
	/** プレビュー領域を初期化 */
	private void setupPreview() {
		// Clears earlier children, so a second call replaces the preview instead of adding another
		// one.
		this.previewContainer.removeAllViews();

		// The view starts from the restored values; refreshPreviews then sets which uri it shows.
		QuatefenPhotoContentView photoContentView = ContentViewFactory.createQuatefenPhotoContentView(
				getActivity(),
				true,
				null,
				mimeType,
				remoteUri,
				remoteAccount,
				localUri,
				appearanceFrame,
				appearanceSize
		);
		previewContainer.addView(photoContentView);

		refreshPreviews();
	}
	/** プレビュー領域を更新 */
	private void refreshPreviews() {
		// Picks the newest image: editUri, then localUri, then remoteUri; after a rotation, for
		// example, editUri wins even though localUri is set.
		final String path = editUri != null ? editUri : localUri != null ? localUri : remoteUri;
		final Boolean frame = appearanceFrame;
		final TextSize size = appearanceSize;
		new ValueCallback<ViewGroup>() {
			@Override
			public void accept(ViewGroup viewContainer) {
				if(viewContainer == null) return;
				for(int i = 0; i < viewContainer.getChildCount(); i++) {
					View view = viewContainer.getChildAt(i);
					if(view instanceof QuatefenPhotoContentView) {
						// A URL is set as the remote uri with the local one cleared, any other
						// path as local with the remote one cleared, so the view never holds both.
						if(FileUtil.isUrl(path)) {
							((QuatefenPhotoContentView)view).setLocalUri(null);
							((QuatefenPhotoContentView)view).setRemoteUri(path);
						} else {
							((QuatefenPhotoContentView)view).setLocalUri(path);
							((QuatefenPhotoContentView)view).setRemoteUri(null);
						}
						((QuatefenPhotoContentView)view).setAppearanceFrame(frame);
						((QuatefenPhotoContentView)view).setAppearanceSize(size);
						((QuatefenPhotoContentView)view).updateContent();
					} else if(view instanceof ViewGroup) {
						// Nested groups are searched too, so a photo view at any depth is updated.
						this.accept((ViewGroup)view);
					}
				}
			}
		}.accept(previewContainer);
	}

	/**
	 * ファイルダウンロード処理を実行
	 */
	abstract class StorageFetchTask
			extends AsyncTask
			implements com.quatefen.sdk_ui.util.ImageLoader.FullImageListener {

		/**
		 * Each step reads this reference; a cleared or detached fragment ends the chain.
		 */
		private final WeakReference<Fragment> fragmentRef;
		private final Long calendarRowId;
		private final Long eventRowId;
		private final String contentId;
		private final String remoteUri;
		private final File outputFile;

		public StorageFetchTask(
				PhotoEditDialog fragment,
				Long calendarRowId,
				Long eventRowId,
				String contentId,
				String remoteUri,
				File outputFile) {

			this.fragmentRef = new WeakReference<>(fragment);
			this.calendarRowId = calendarRowId;
			this.eventRowId = eventRowId;
			this.contentId = contentId;
			this.remoteUri = remoteUri;
			this.outputFile = outputFile;
		}
		/**
		 * メタデータを取得
		 * @param params
		 * @return メタデータ(取得できなければnull)
		 */
		protected Metadata loadMetadata(Void... params) {
			// The fragment must be a StorageServiceProvider with a service; otherwise there is no
			// metadata and no download.
			Fragment fragment = this.fragmentRef.get();
			if(!(fragment instanceof StorageServiceProvider)) {
				return null;
			}
			IStorageService storageService = ((StorageServiceProvider)fragment).getStorageService();
			if(storageService == null) {
				return null;
			}
			Result result = null;
			// Any exception from the lookup counts as no metadata, which ends the fetch with
			// editing still disabled.
			try {
				result = storageService.getContentMetadata(this.calendarRowId, this.eventRowId, this.contentId);
			} catch (Exception e) {
				//ignore
				result = null;
			}
			return result != null ? result.metadata : null;
		}

		/**
		 * メタデータを取得後に行う処理
		 * @param metadata メタデータ
		 */
		protected void onMetadataLoaded(Metadata metadata) {
			// The base onPostExecute runs first, and nothing else happens once the fragment is
			// gone or detached.
			super.onPostExecute(metadata);

			Fragment fragment = this.fragmentRef.get();
			if (fragment == null || fragment.isDetached()) {
				return;
			}
			// Downloads only when reduceImage is exactly false; null metadata, a null flag or true
			// stop here, as does an empty remote uri.
			if (metadata != null
					&& metadata.reduceImage != null
					&& !metadata.reduceImage
					&& !TextUtils.isEmpty(this.remoteUri)) {
				// This task registers as the loader's listener; of its callbacks, only
				// onLoadingFinished acts, and the others are empty.
				com.quatefen.sdk_ui.util.ImageLoader.getInstance().displayUriSimple(Uri.parse(this.remoteUri), this);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadMetadata((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			onMetadataLoaded((Metadata) o);
		}

		@Override
		public void onLoadingStarted(CacheStore.ImageSourceType storeType, CacheStore.ImageKey imageSpec) {
		}

		@Override
		public void onLoadingFailed(CacheStore.ImageSourceType storeType, CacheStore.ImageKey imageSpec) {
		}

		@Override
		public void onLoadingFinished(CacheStore.ImageSourceType storeType, CacheStore.ImageKey imageSpec) {
			// The cache of the sdk_common ImageLoader is checked; without a cached image for this
			// key, nothing is saved.
			if (!ImageLoader.getInstance().hasCache(storeType, imageSpec)) {
				return;
			}
			Fragment fragment = this.fragmentRef.get();
			if (fragment == null || fragment.isDetached()) {
				return;
			}
			Context context = fragment.getActivity();
			if(context == null) {
				return;
			}

			// The save callback holds this task weakly and reaches onFileReady only while the task
			// still exists.
			final WeakReference<StorageFetchTask> reference = new WeakReference<>(this);
			// Copies the cached image into outputFile on a background task.
			new ImageSaveTask(context, storeType, imageSpec, outputFile) {
				@Override
				protected void onFileSaved(File file) {
					StorageFetchTask task = reference.get();
					if (task != null) {
						task.onFileReady(file);
					}
				}
			}.execute(new Void[0]);
		}

		@Override
		public void onLoadingComplete(CacheStore.ImageSourceType storeType, CacheStore.ImageKey imageSpec) {
		}

		@Override
		public void onLoadingCancelled(CacheStore.ImageSourceType storeType, CacheStore.ImageKey imageSpec) {
		}

		@Override
		public void onLoadingDetected(CacheStore.ImageSourceType storeType, CacheStore.ImageKey imageSpec) {
		}

		@Override
		public void onDetectedChange(CacheStore.ImageSourceType storeType, CacheStore.ImageKey imageSpec) {
		}

		@Override
		public void onLoadingDuplicated(CacheStore.ImageSourceType storeType, CacheStore.ImageKey imageSpec) {
		}

		/**
		 * onCreateView's subclass implements this to pass the file to setEditedFile.
		 */
		protected abstract void onFileReady(File file);

		/**
		 * 画像のデータ保存処理を実行
		 */
		private abstract class ImageSaveTask
				extends AsyncTask {

			/**
			 * Held weakly; once the context is gone, saveImage returns null and nothing is saved.
			 */
			private final WeakReference<Context> contextRef;
			private final CacheStore.ImageSourceType storageType;
			private final CacheStore.ImageKey imageSpec;
			private final File outputFile;
			public ImageSaveTask(
					Context context,
					CacheStore.ImageSourceType storageType,
					CacheStore.ImageKey imageSpec,
					File outputFile) {

				this.contextRef = new WeakReference<>(context);
				this.storageType = storageType;
				this.imageSpec = imageSpec;
				this.outputFile = outputFile;
			}

			/**
			 * 画像の保存処理を実行
			 * @param params
			 * @return 保存先ファイル(保存できなければnull)
			 */
			protected File saveImage(Void... params) {
				Context context = contextRef.get();
				if (context == null) {
					return null;
				}
				// The cached file must exist and decode as a bitmap before it is copied; otherwise
				// null is returned.
				File inputFile = ImageLoader.getInstance().getCachedFile(context, storageType, imageSpec, Bitmap.Config.ARGB_8888);
				if(inputFile != null
						&& inputFile.exists()
						&& BitmapSizer.isDecodable(inputFile)) {
					if(FileUtil.copyFile(inputFile, outputFile)) {
						// The output path may have held an earlier download, so its local-file
						// cache entry is dropped after the copy.
						ImageLoader.getInstance()
								.invalidateCache(
										context,
										CacheStore.ImageSourceType.LOCAL_FILE,
										new CacheStore.CacheRequest(outputFile)
								);
						return outputFile;
					}
				}
				return null;
			}

			/**
			 * caller of execute() will be received the result.
			 * @param file 保存先ファイル
			 */
			protected void notifySaved(File file) {
				super.onPostExecute(file);
				// onFileSaved runs only for a file that exists, so a failed copy ends the chain
				// without a callback.
				if(file != null && file.exists()) {
					onFileSaved(file);
				}
			}

			protected abstract void onFileSaved(File file);

			@Override
			protected Object doInBackground(Object[] params) {
				return saveImage((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object o) {
				notifySaved((File) o);
			}
		}
	}

	/**
	 * 編集完了時のコールバック
	 */
	public interface OnPhotoEditListener {

		/**
		 * フォトを削除した
		 * @param contentId フォトのコンテンツID
		 */
		void onPhotoDeleted(String contentId);

		/**
		 * フォトを編集した
		 * @param contentId フォトのコンテンツID
		 * @param mimeType フォトのMIME Type
		 * @param remoteUri フォトのリモートUri
		 * @param localUri フォトのローカルUri
		 * @param appearanceFrame フレーム付き／フレーム無し(null:変更前のまま)
		 * @param appearanceSize 画像サイズ(null:変更前のまま)
		 */
		void onPhotoEdited(
				String contentId,
				String mimeType,
				String remoteUri,
				String localUri,
				Boolean appearanceFrame,
				TextSize appearanceSize);
	}
}
