/*
 * Home screen fragment that shows the signed-in user's header (nickname, avatar, gems, level
 * progress, VIP state) above a pull-to-refresh list of card albums. It also offers a gems reward
 * the user can claim. loadAlbums fetches the album list and, on a successful reply, fills the
 * header from the cached User. loadUserReward decides whether the claim banner shows. Local
 * broadcasts, registered in onViewCreated, arrive in onSessionRestart and trigger reloads or
 * session restarts. Claiming the reward runs a timed sequence through rewardHandler: show the
 * popup, animate and play a sound 500 ms later, then hide everything 2000 ms after that.
 */
package com.ralvelin.lanroza.course;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelin.lanroza.R;
import com.lanroza.activity.AlbumActivity;
import com.lanroza.activity.MyAchievementActivity;
import com.lanroza.activity.PayActivity;
import com.lanroza.activity.SettingActivity;
import com.lanroza.activity.UserProfileActivity;
import com.lanroza.activity.WytBroadcastReceiver;
import com.ralvelin.lanroza.model.CardAlbum;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.User;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.TextHelper;

import cn.zalnera.RequestFactory;
import cn.zalnera.SpannableBuilder;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.FormBody;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页：用户与专辑列表
 */
public class HomeFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, WytBroadcastReceiver.SessionRestartListener {

	private PullToRefreshListView refreshListView;				// 顶端刷新
	private ListView listView;									// 专辑列表
	private LinearLayout headerView;                       		// 首页头部
	private ImageView achievementIcon, gemsIcon; 				// 成就 & 宝石图标
	private TextView userProfileText, levelText, nicknameText,	// 个人信息、等级、昵称、设置、专辑数、VIP状态
			settingsText, albumCountText, vipStatusText;
	private TextView gemsText; 									// 宝石数目
	private Button payButton; 									// 去购买
	private ProgressBar levelProgress; 							// 用户学习等级进度条
	/**
	 * Set on every loadAlbums call from User.getCurrentUser(); loadUserReward and the refresh
	 * listener read it, so it is null until the first loadAlbums runs.
	 */
	private User user;
	private AlbumAdapter albumAdapter; 							// 专辑适配器
	/**
	 * Read directly by AlbumAdapter, so replacing the list and calling notifyDataSetChanged is
	 * enough to redraw; index i matches the row id passed to onItemClick.
	 */
	private List<CardAlbum> albums = new ArrayList<>();			// 专辑数据
	/**
	 * Shared scratch fields: each navigation or request assigns them right before use, so no value
	 * carries meaning between calls.
	 */
	private Intent intent;
	private RequestBody requestBody;
	private Request request;
	private RoundedImageView avatarImage;						// 头像
	private View rewardBadge;                                	// 奖励是否提醒标记
	/**
	 * Package-private so DismissPopupTouchListener can dismiss it; built lazily on the first
	 * successful gems claim and reused for later claims.
	 */
	PopupWindow popupWindow;	                      			// 奖励动画
	private RelativeLayout rewardLayout;                        // 奖励布局
	private ImageView rewardImage;	                         	// 奖励图片
	private TextView rewardText, gemsRewardText;                // 奖励文字、宝石奖励通知
	private AnimationSet animationSet;                          // 动画集合
	private Animation scaleAnimation;                          	// 缩放动画
	/**
	 * Holds the reward sound; released before a new one is created and again in onDestroyView.
	 */
	private MediaPlayer mediaPlayer;
	private WytBroadcastReceiver receiver;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registered here and unregistered in onDestroyView, so these six actions reach
		// onSessionRestart only while the view exists.
		receiver = new WytBroadcastReceiver(this);
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralvelin.lanroza.USER_RESTART_SESSION");
		intentFilter.addAction("com.ralvelin.lanroza.FRAGMENT_REFRESH");
		intentFilter.addAction("com.ralvelin.lanroza.UPDATE_USER_LEVEL_ACHIEVEMENT");
		intentFilter.addAction("com.ralvelin.lanroza.USER_GET_GEMS");
		intentFilter.addAction("com.ralvelin.lanroza.ADD_ALBUM");
		intentFilter.addAction("com.ralvelin.lanroza.EDIT_ALBUM");
		broadcastManager.registerReceiver(receiver, intentFilter);

		refreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
		listView = refreshListView.getRefreshableView();										// 数据集合

		// 用户头像等信息
		headerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_home_header, listView, false);							// 头部
		nicknameText = (TextView) headerView.findViewById(R.id.album_nickname);
		avatarImage = (RoundedImageView) headerView.findViewById(R.id.user_logo);
		// Looked up in the fragment's own view rather than the list header, so the claim banner
		// stays outside the scrolling list.
		gemsRewardText = (TextView) view.findViewById(R.id.gems_reward_text);
		gemsRewardText.setOnClickListener(this);

		TextView gemsHintText = (TextView) headerView.findViewById(R.id.gems_hint_text);

		gemsText = (TextView) headerView.findViewById(R.id.gems_text);		// 用户宝石显示
		payButton = (Button) headerView.findViewById(R.id.gems_pay_button);	// 去购买
		gemsIcon = (ImageView) headerView.findViewById(R.id.gems_icon);		// 宝石图标
		rewardBadge = headerView.findViewById(R.id.reward_badge);			// 是否提醒标记

		settingsText = (TextView) headerView.findViewById(R.id.setting_text);				// 设置
		userProfileText = (TextView) headerView.findViewById(R.id.user_profile_text);		// 个人信息
		vipStatusText = (TextView) headerView.findViewById(R.id.vip_status_text);			// VIP
		albumCountText = (TextView) headerView.findViewById(R.id.album_count_text);
		albumCountText.getPaint().setFakeBoldText(true);
		// Stays hidden until a non-empty album list arrives in loadAlbums.
		albumCountText.setVisibility(View.GONE);

		gemsText.setOnClickListener(this);
		gemsIcon.setOnClickListener(this);
		payButton.setOnClickListener(this);
		settingsText.setOnClickListener(this);
		userProfileText.setOnClickListener(this);
		vipStatusText.setOnClickListener(this);

		levelText = (TextView) headerView.findViewById(R.id.user_level_text);				// 等级文字
		achievementIcon = (ImageView) headerView.findViewById(R.id.user_achievement_icon);	// 成就
		achievementIcon.setOnClickListener(this);
		levelProgress = (ProgressBar) headerView.findViewById(R.id.user_level_progress_bar);	// 等级进度

		getActivity().getSharedPreferences("user_info", Context.MODE_APPEND);

		// loadAlbums must run first because it sets user, and loadUserReward returns at once while
		// user is null.
		loadAlbums();
		loadUserReward();

		albumAdapter = new AlbumAdapter(getActivity());						// 专辑数据

		// The header is added before setAdapter; rows belonging to the header then report id -1 to
		// onItemClick.
		listView.addHeaderView(headerView);									// 添加头部
		listView.setAdapter(albumAdapter);

		listView.setOnItemClickListener(this);								// 点击监听
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// When signed in, the refresh indicator is stopped later, 1500 ms after the
				// USER_RESTART_SESSION broadcast reaches onSessionRestart. When signed out no
				// broadcast is expected, so the indicator is stopped right away, posted so it runs
				// after this callback returns.
				if (user != null && user.logined()) {
					user.restartSession(getActivity());						// 刷新时重启用户会话
				} else {
					refreshListView.post(new Runnable() {
						@Override
						public void run() {
							refreshListView.onRefreshComplete();
						}
					});
				}
				loadAlbums();												//刷新数据
				loadUserReward();
			}
		});

		avatarImage.setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the registration made in onViewCreated; the fields are only null if the view was
		// never created.
		if (receiver != null && broadcastManager != null) {
			broadcastManager.unregisterReceiver(receiver);
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Both the profile text and the avatar open the same profile screen.
			case R.id.user_profile_text:		// 通往个人信息
			case R.id.user_logo: {              // 通往个人信息
				intent = new Intent(getActivity(), UserProfileActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.setting_text:
			case R.id.vip_status_text: {
				intent = new Intent(getActivity(), SettingActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.user_achievement_icon: {
				intent = new Intent(getActivity(), MyAchievementActivity.class);
				startActivity(intent);
				break;
			}
			// All three gem controls open the payment screen with identical extras.
			case R.id.gems_pay_button:
			case R.id.gems_text:
			case R.id.gems_icon: {       	// 进入用户宝石获取页面
				intent = new Intent(getActivity(), PayActivity.class);
				intent.putExtra("pay_step", 2);
				intent.putExtra("pay_type", "gems");
				intent.putExtra("pay_action", "");
				startActivity(intent);
				break;
			}
			// Claims the pending gems reward; on success it shows the full-screen popup and starts
			// the rewardHandler sequence with message 1.
			case R.id.gems_reward_text: {
				FormBody.Builder formBody = new FormBody.Builder();
				formBody.add("user_id", AppConfig2.userId);
				formBody.add("access_token", AppConfig2.accessToken);
				requestBody = formBody.build();
				request = RequestFactory.buildRequest(new Request.Builder(),
						requestBody, "user_reward_gems_get");
				Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
				RequestCallback callback = new RequestCallback<>(new ResultListener() {
					@Override
					public void onReqSuccess(Object result) {
						String callback = (String)result;
						JSONResult responseResult
								= JSONCommonResult.fromJsonString(callback);
						// A missing or unparsable reply, or a non-zero code, ends silently,
						// leaving the banner visible so the user can try again.
						if (responseResult == null || responseResult.code != 0) {
							return;
						}

						// Built only once; the reward views are looked up here and kept in fields
						// for rewardHandler.
						if (popupWindow == null) {
							View view = getLayoutInflater().inflate(R.layout.common_reward_animation, null);
							popupWindow = new PopupWindow(view);
							popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
							popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
							popupWindow.setFocusable(true);
							popupWindow.setOutsideTouchable(true);
							// The popup fills the screen, so any touch on it dismisses it early
							// through DismissPopupTouchListener.
							view.setOnTouchListener(new DismissPopupTouchListener(HomeFragment.this));

							rewardLayout = (RelativeLayout) view.findViewById(R.id.reward_layout);
							rewardImage = (ImageView) view.findViewById(R.id.reward_image);
							rewardImage.setImageResource(R.drawable.ic_reward_gems);
							rewardText = (TextView) view.findViewById(R.id.reward_text);
						}

						if (popupWindow != null && !popupWindow.isShowing()) {
							// refreshListView serves only as the window anchor; the popup is
							// centered regardless of where the list sits.
							popupWindow.showAtLocation(refreshListView, Gravity.CENTER, 0, 0);
						}

						// gemsCount comes from the last loadUserReward reply and is truncated to
						// an integer, e.g. "12.7" becomes 12, giving "获得12颗宝石".
						rewardText.setText(RequestFactory.newStringBuilder("获得")
								.append((int) Float.parseFloat(gemsCount))
								.append("颗宝石").toString());
						rewardHandler.sendEmptyMessageDelayed(1, 500);
					}

					@Override
					public void onReqFailed(Object result) {
						String errMsg = (String) result;
					}
				});
				call.enqueue(callback);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Gems amount from the last user_reward reply, kept as text; starts as "0" and is overwritten,
	 * possibly with null, on each successful reply that has data.
	 */
	private String gemsCount = "0";
	/**
	 * Runs the two-step reward timeline. Message 1 reveals the reward layout, animates it, plays
	 * the sound and schedules message 2. Message 2 hides the layout and the banner and closes the
	 * popup.
	 */
	private Handler rewardHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1: {
					rewardLayout.setVisibility(View.VISIBLE);

					// 奖励出现动画
					animationSet = new AnimationSet(true);
					// Fades in from transparent to opaque while the next animation shrinks from
					// twice the size to normal around the centre, both over 500 ms.
					AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
					alphaAnimation.setDuration(500);
					alphaAnimation.setRepeatMode(Animation.REVERSE);
					animationSet.addAnimation(alphaAnimation);

					scaleAnimation = new ScaleAnimation(2f, 1f, 2f, 1f,
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(500);
					scaleAnimation.setRepeatMode(Animation.REVERSE);
					scaleAnimation.setStartOffset(0);
					scaleAnimation.setInterpolator(getActivity(), android.R.anim.decelerate_interpolator);
					animationSet.addAnimation(scaleAnimation);

					rewardLayout.startAnimation(animationSet);

					// Releases the previous player before replacing it, so at most one player is
					// held.
					if (mediaPlayer != null) {
						mediaPlayer.release();
					}
					mediaPlayer = MediaPlayer.create(getActivity(), R.raw.sound_reward_gems);
					// MediaPlayer.create returns null when the resource cannot be prepared, so
					// playback is skipped then.
					if (mediaPlayer != null) {
						mediaPlayer.start();
					}

					// This fragment is itself registered for USER_GET_GEMS, so the broadcast also
					// reaches onSessionRestart, which restarts the user session to refresh the gem
					// count.
					Intent intent = RequestFactory.createIntent("com.ralvelin.lanroza.USER_GET_GEMS");
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					// Message 2 fires 2000 ms after this one, i.e. about 2.5 s after the claim
					// succeeded.
					rewardHandler.sendEmptyMessageDelayed(2, 2000);
					break;
				}
				case 2: {
					rewardLayout.setVisibility(View.GONE);
					gemsRewardText.setVisibility(View.GONE);
					// Hiding gemsRewardText keeps the claimed reward from being offered again
					// until loadUserReward shows it.
					CommonUtils.dismissPopup(popupWindow);
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id comes from getItemId, which for album rows equals the position within albums
		// (first album row gives 0), while header rows give -1 and are skipped.
		int index = (int) id;
		if (index > -1) {
			intent = new Intent(getActivity(), AlbumActivity.class);
			intent.putExtra("album_id", albums.get(index).album_id);
			startActivity(intent);
		}
	}

	/**
	 * Renders each CardAlbum as a row, reading the fragment's albums field rather than keeping its
	 * own copy.
	 */
	private class AlbumAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private CardAlbum album;
		private SpannableBuilder subtitle;

		public AlbumAdapter(Context cxt) {
			context = cxt;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return albums == null ? 0 : albums.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns the position within albums; onItemClick relies on this to index the list.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder hook;
			// Inflates a new row only when no recycled view is supplied; otherwise it reuses the
			// ViewHolder stored in the tag.
			if (v == null) {
				v = inflater.inflate(R.layout.fragment_home_item, parent, false);
				hook = new ViewHolder(v);
				v.setTag(hook);
			} else {
				hook = (ViewHolder) v.getTag();
			}

			album = albums.get(position);

			// 标题
			hook.titleText.setText(album.title);
			hook.titleText.getPaint().setFakeBoldText(true);

			// 副标题
			subtitle = new SpannableBuilder();
			subtitle.appendText(album.card_count + "语音");
			if (!AppUtils.isBlank(album.fav_count) && Integer.parseInt(album.fav_count) > 0) {
				subtitle.appendText(RequestFactory.newStringBuilder("・")
						.append(album.fav_count)
						.append("关注").toString());
			}

			hook.subtitleText.setText(subtitle);

			RelativeLayout.LayoutParams params
					= (RelativeLayout.LayoutParams) hook.coverImage.getLayoutParams();

			// 设置布局大小
			params.width = AppUtils.dpToPx(context, 38f);
			params.height = AppUtils.dpToPx(context, 38f);
			hook.coverImage.setLayoutParams(params);

			// The cover URL is stored in the view's tag so a recycled row showing the same album
			// does not reload its image.
			if (hook.coverImage.getTag() == null ||
					!hook.coverImage.getTag().equals(album.cover)) {
				ImageLoader.getInstance().displayImage(album.cover, hook.coverImage);
				hook.coverImage.setTag(album.cover);
			}

			return v;
		}

		private class ViewHolder {

			private RoundedImageView coverImage;		// 封面
			private TextView titleText, 				// 标题
					subtitleText,
					badgeText;

			public ViewHolder(View view) {
				coverImage = (RoundedImageView) view.findViewById(R.id.fragment_home_item_logo);
				titleText = (TextView) view.findViewById(R.id.fragment_home_item_title);
				subtitleText = (TextView) view.findViewById(R.id.fragment_home_item_subtitle);
				badgeText = (TextView) view.findViewById(R.id.fragment_home_item_badge);
				// The badge is hidden on every row and never shown by this adapter.
				badgeText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @Method loadAlbums()
	 * @Desc 加载专辑列表
	 */
	private void loadAlbums() {
		// Re-reads the current user on every call, so a reload after a session restart picks up
		// fresh gems, level and VIP data.
		user = User.getCurrentUser();
		// Signed out there is no user id to send (and nothing of the user's to show).
		if (user == null || !user.logined()) {
			return;
		}

		FormBody.Builder formBody = new FormBody.Builder();
		formBody.add("user_id", user.getUser_id());
		formBody.add("access_token", user.getAccess_token());
		formBody.add("auto", "false");
		requestBody = formBody.build();
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(TextHelper.wrap("card_album_list"));
		requestBuilder.post(requestBody);
		request = requestBuilder.build();
		Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

		RequestCallback callback = new RequestCallback<>(
				new ResultListener() {
					@Override
					public void onReqSuccess(Object data) {
						String result = (String) data;

						// A blank body is ignored, leaving the header and list as they were.
						if (AppUtils.isBlank(result)) {
							return ;
						}
						JSONResult<List<CardAlbum>> listResult = null;
						try {
							Gson gson = new Gson();
							// AlbumListTypeToken keeps the generic List<CardAlbum> type so Gson
							// can build CardAlbum elements.
							Type albumListType = new AlbumListTypeToken().getType();
							listResult = gson.fromJson(result, albumListType);
							// On a non-zero code neither the header nor the list is updated,
							// because the header is filled only after the album reply succeeds.
							if (listResult == null || listResult.code != 0) {
								return;
							}
							if (user != null) {
								if (user.getNickname() != null) {
									String username = user.getNickname();
									nicknameText.setText(username);
									nicknameText.getPaint().setFakeBoldText(true);
								}
								String avatar = user.getAvatar();
								if (avatar != null && !avatar.equals("")) {
									// Compares with the tag so the same avatar URL is not reloaded
									// on every refresh.
									if (avatarImage.getTag() == null ||
											(avatarImage.getTag() != null && !avatarImage.getTag().equals(avatar))) {
										ImageLoader.getInstance().displayImage(user.getAvatar(), avatarImage);
										avatarImage.setTag(avatar);
									}
								}

								gemsText.setText(String.valueOf(user.getGems()));		// 用户宝石
								levelText.setText("" + user.getLevel());				// 设置等级

								// Expects "current/max": for example "30/100" sets the bar's max
								// to 100 and its progress to 30.
								score = user.getScore();							// 积分
								if (!AppUtils.isBlank(score)) {
									String[] scoreArray = score.split("/");
									if (!AppUtils.isBlank(scoreArray[1])) {
										levelProgress.setMax(Integer.parseInt(scoreArray[1]));		// 设置等级进度(最高)
									}
									if (!AppUtils.isBlank(scoreArray[0])) {
										levelProgress.setProgress(Integer.parseInt(scoreArray[0]));	// 当前等级
									}
								}

								// 用户奖励标记
								if (user.getRewards() > 0) {
									rewardBadge.setVisibility(View.VISIBLE);
								} else {
									rewardBadge.setVisibility(View.GONE);
								}

								// VIP状态显示
								int isVip = user.getIs_vip();
								String expiresIn = user.getExpires_in();
								if (getActivity() != null) {
									// Counts as an ordinary user only when is_vip is 0 or less and
									// the expiry is blank or the all-zero date string; any other
									// combination takes the VIP branch.
									if (isVip <= 0 && (AppUtils.isBlank(expiresIn) || expiresIn.equals("0000-00-00"))) {
										// 普通用户
										SpannableBuilder spannable = new SpannableBuilder();
										spannable.append(getString(R.string.see_more_vip_rights),
												new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.tip_orange)),
												new AbsoluteSizeSpan(AppUtils.spToPx(getActivity(), 14f)));
										vipStatusText.setText(spannable);
									} else {
										// VIP用户
										SpannableBuilder spannable = new SpannableBuilder();
										// 判断是否过期
										if (CommonUtils.isDateTodayOrLater(user.getExpires_in())) {
											spannable.append("VIP有效期到",
													new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.tip_orange)),
													new AbsoluteSizeSpan(AppUtils.spToPx(getActivity(), 14f)));
											spannable.appendText("\n");
											spannable.append(AppUtils.formatDashedDate(expiresIn),
													new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.tip_orange)),
													new AbsoluteSizeSpan(AppUtils.spToPx(getActivity(), 14f)));
										} else {
											spannable.append("VIP已过期",
													new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.vip_rights_expired_color)),
													new AbsoluteSizeSpan(AppUtils.spToPx(getActivity(), 14f)));
										}
										vipStatusText.setText(spannable);
									}
								}
							}

							// 专辑列表加载
							if (listResult.data != null &&
									listResult.data.size() > 0) {
								albumCountText.setVisibility(View.VISIBLE);
								albums = listResult.data;
								albumAdapter.notifyDataSetChanged();
							}
						} catch (JsonParseException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReqFailed(Object data) {
						String errMsg = (String) data;

					}
				});

		call.enqueue(callback);
	}

	/**
	 * Latest "current/max" score string read from the user in loadAlbums.
	 */
	private String score;			// 积分
	@Override
	public void onSessionRestart(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) return;
		switch (action) {
			case "com.ralvelin.lanroza.USER_RESTART_SESSION": {
				loadAlbums();	// 重启用户会话后刷新数据
				// Ends the pull-to-refresh started in onRefresh; the 1500 ms delay gives the
				// reload just enqueued time to return.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshListView.onRefreshComplete();
					}
				}, 1500);
				break;
			}
			case "com.ralvelin.lanroza.UPDATE_USER_LEVEL_ACHIEVEMENT":
			case "com.ralvelin.lanroza.USER_GET_GEMS": {
				// 重启用户会话
				user.restartSession(getActivity());
				break;
			}
			case "com.ralvelin.lanroza.FRAGMENT_REFRESH": {
				// Only type 3 starts the list's refreshing state; other values and a missing extra
				// (-1) do nothing.
				int index = intent.getIntExtra("type", -1);
				if (index == 3) {
					refreshListView.setRefreshing(true);        // 刷新专辑列表
				}
				break;
			}
			case "com.ralvelin.lanroza.ADD_ALBUM":
			case "com.ralvelin.lanroza.EDIT_ALBUM": {
				// Adding or editing an album reloads the list and the header.
				loadAlbums();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Fetches the pending gems reward and shows or hides the claim banner; it needs user set by a
	 * prior loadAlbums, but sends AppConfig2's stored credentials.
	 */
	private void loadUserReward() {
		if (user == null) {
			return;
		}

		// 加载
		FormBody.Builder formBody = new FormBody.Builder();
		formBody.add("user_id", AppConfig2.userId);
		formBody.add("access_token", AppConfig2.accessToken);
		requestBody = formBody.build();
		request = RequestFactory.buildRequest(new Request.Builder(),
				requestBody, "user_reward");
		Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

		RequestCallback callback = new RequestCallback<>(
				new ResultListener() {
					@Override
					public void onReqSuccess(Object data) {
						String result = (String) data;

						if (AppUtils.isBlank(result)) {
							return;
						}

						JSONResult<Map<String, String>> callback =
								(JSONResult<Map<String, String>>) RequestFactory.parseJson(result, new RewardTypeToken().getType());

						// Stops once the fragment is detached, because getString below needs an
						// activity.
						if (getActivity() == null) {
							return;
						}
						if (callback == null) {
							return;
						}
						if (callback.code != 0) {
							return;
						}

						if (callback.data != null) {
							// For example "5" shows the banner with 5 in the header text, while
							// "0" or a missing key hides it.
							gemsCount = callback.data.get("gems");
							if (gemsCount != null && Float.parseFloat(gemsCount) > 0) {
								gemsRewardText.setVisibility(View.VISIBLE);
								gemsRewardText.setText(String.format(getActivity().getString(R.string.reward_header_gems), gemsCount));
							} else {
								gemsRewardText.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onReqFailed(Object data) {
						String errMsg = (String) data;

						// A failed request hides the banner so no reward is offered that cannot be
						// checked.
						gemsRewardText.setVisibility(View.GONE);
					}
				});

		call.enqueue(callback);
	}
}
