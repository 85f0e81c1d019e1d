/*
 * Lays out a fixed pool of 32 video tiles, each driven by its own RealPlay player, as either a
 * grid or one maximized tile, and runs playback, recording, snapshot, listening and talkback on
 * them. A grid has mVideoMode columns and mVideoMode2 rows and starts at channel mBeginIndex. When
 * mShowMax is set, only tile mActiveIndex is shown. These fields, with mChannelCount, decide both
 * where tiles go and which players an action reaches: the active player when maximized or in
 * single mode, otherwise every channel on the current page. Taps, double taps and swipes on a tile
 * arrive through the shared VideoPlayListener. setGViewApp and setPerviewActivity must be called
 * before playView or any method that ends in updatePlayBar, because those use both references
 * directly.
 */
package net.renvonia.cmsv6.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenranor.iCarViewUS.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.common.play.RealPlay;
import net.renvonia.common.play.Talkback;
import net.renvonia.common.play.VideoView;

public class VideoGroupLayout extends RelativeLayout
{
  /**
   * Parallel arrays: mRealPlay[i] renders into mVideoView[i], so a tile index and a channel index
   * are the same number throughout the class.
   */
  private VideoView[] mVideoView;
  private RealPlay[]   mRealPlay;
  /**
   * Size of the tile and player pool; grid positions past it wrap modulo this value in
   * moveVideoView.
   */
  static private final int VIDEO_VIEW_COUNT = 32;
  private GViewerApp               gViewerApp;
  private int mVideoMode = 2; // 1,2,3,4 等
  private int mVideoMode2 = 2; // 纵向窗口数目。 mVideoMode * mVideoMode2 = 布局后最大窗口数
  private int mActiveIndex = 0;  //激活的视频窗口索引
  private boolean mShowMax = false; //是否显示最大窗口
  private int mChannelCount = 4;  //受支持的通道数目
  private Context mContext;
  private PreviewActivity  mPreviewActivity;
  private String mVehiIDNO = "";
  private boolean mIsSounding = false; // 是否正在发音
  /**
   * Starts 3000 ms in the past so the first denied-privilege toast shows at once, since
   * checkSoundPrivi needs at least 3000 ms to have passed.
   */
  private long mSoundTipTime = System.currentTimeMillis() - 3000;
  private long mRecordTipTime = System.currentTimeMillis() - 3000;
  private Talkback mTalkback = null; //语音对讲
  private boolean mIsTalkback = false; //是否正在进行语音对讲

  private static final String   TAG =  "VideoGroupLayout";

  public VideoGroupLayout(Context context)
  {
    super(context);
    initLayout(context);
  }

  public VideoGroupLayout(Context pContext, AttributeSet attrs)
  {
    super(pContext, attrs);
    initLayout(pContext);
  }

  public VideoGroupLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    initLayout(context);
  }

  /**
   * Mode read from the app in setNMode and pushed to each channel's player.
   */
  private int nMode;

  /**
   * Shared by all three constructors, so the 32 tiles exist before the first layout pass runs.
   */
  private void initLayout(Context pContext)
  {
    mContext = pContext;

    createVideoView();

    setLongClickable(true);  //响应滑动
  }


  public void setGViewApp(GViewerApp gViewerApp)
  {
    this.gViewerApp = gViewerApp;
  }

  public  void setPerviewActivity(PreviewActivity previewActivity)
  {
    mPreviewActivity = previewActivity;
  }

  /**
   * Needs setPerviewActivity to have been called first, since it reads the window through the
   * preview activity.
   */
  public void getMetrics(DisplayMetrics metrics)
  {
    this.mPreviewActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
  }

  public void createVideoView()
  {
    // One listener instance serves all 32 players; the index argument of each callback tells the
    // tiles apart.
    VideoPlayListener videoPlayListener = new VideoPlayListener();
    mVideoView = new VideoView[VIDEO_VIEW_COUNT];
    mRealPlay = new RealPlay[VIDEO_VIEW_COUNT];

    for (int index = 0; index < VIDEO_VIEW_COUNT; index++)
    {
      mRealPlay[index] = new RealPlay(mContext);
      mVideoView[index] = new VideoView(mContext, index);
      mRealPlay[index].setPlayerListener(videoPlayListener);
      mRealPlay[index].setVideoView(mVideoView[index]);

      // Ids are offset by 1000, so the tiles get the distinct ids 1000 to 1031.
      mVideoView[index].setId(index+1000);
      mVideoView[index].setVisibility(View.VISIBLE);
      mVideoView[index].setScaleType(ImageView.ScaleType.FIT_XY);
      mVideoView[index].setClickable(false);
      mVideoView[index].setFocusable(false);
      mVideoView[index].setDrawFocus(true);
      mVideoView[index].setFocusableInTouchMode(false);
      mVideoView[index].setHapticFeedbackEnabled(false);
      this.addView(mVideoView[index]);
    }

    // Starts with tile 0 focused on the first page; the focus frame is drawn via setIsFocus rather
    // than Android focus, which is disabled above.
    mActiveIndex = 0;
    mBeginIndex = 0;
    mVideoView[mActiveIndex].setIsFocus(true);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);

    // Runs only when the bounds change. Posting the resize 100 ms later lets moveVideoView read
    // the new getWidth/getHeight and set LayoutParams outside the current layout pass.
    if (changed)
    {
      postDelayed(new ResizeVideoView(), 100L);
    }
  }

  public void onResume()
  {
      // Re-applies the orientation lock that matches the current maximize state when the screen
      // comes back.
      Log.i( TAG, "onResume: selectScreentDirection "+ mShowMax );
      selectScreentDirection();
  }

  /**
   * 响应onPause事件
   */
  public void onPause()
  {
  }

  /**
    * 切换激活镜头
    * @param nextIndex 要切换的镜头
    */
  public void switchActiveView(Integer nextIndex)
  {
    // Does nothing when the index is unchanged, so updateSound runs only on a real focus change;
    // nextIndex must lie within 0 to 31.
    if (mActiveIndex != nextIndex)
    {
      // 退出旧焦点镜头
      mVideoView[mActiveIndex].setIsFocus(false);
      mVideoView[mActiveIndex].invalidate();

      // 切换成新焦点
      mActiveIndex = nextIndex;
      mVideoView[mActiveIndex].setIsFocus(true);
      mVideoView[mActiveIndex].invalidate();

      // If listening is on, moves audio to the newly focused channel.
      updateSound(); // 需要的话刷新发音通道
    }
  }

  /**
   * 响应单击后的处理
   * @param index
   */
  public void clickVideoView(Integer index)
  {
    switchActiveView(index);
  }

  /**
   * 响应双击后的处理
   * @param index
   */
  public void dbclickVideoView(Integer index)
  {
        // Toggles maximize for the given tile; unlike the listener's double tap, it neither calls
        // setIsMaxPlay nor changes the orientation lock.
        mShowMax = !mShowMax;
        switchActiveView(index);
        moveVideoView();
        updatePlayBar();
        postInvalidate();
  }

  /**
   * 切换激活镜头
   */
  public void moveNextView()
  {
    // Maximized: steps to the next channel and wraps at mChannelCount; with 4 channels, active 3
    // becomes 0.
    if (mShowMax)
    {
      // 只显示1块的处理
      int newIndex = mActiveIndex + 1;
      if (newIndex >= mChannelCount)
      {
        newIndex = 0;
      }

      switchActiveView(newIndex);
      updateBeginIndex();
      moveVideoView();
      updatePlayBar();
    }
    else
    {
      // 多块窗口的处理
      //计算出一批窗口有多少个
      int count = mVideoMode * mVideoMode2;        //多块窗口里包含窗口数目
      // When every channel fits on one page, there is nothing to page to.
      if (mChannelCount <= count)
      {
        return; //与最大显示窗口数目相同
      }

      // Jumps a whole page and focuses its first tile. With a 2x2 grid and 9 channels, begin 4
      // gives 8, and begin 8 gives 12, which is 9 or more, so it wraps to 0.
      int beginIndex = mBeginIndex + count;
      int newIndex = beginIndex;   					//新激活镜头
      if (beginIndex >= mChannelCount)
      {
        newIndex = 0;  //回到最初
      }

      switchActiveView(newIndex);
      // mBeginIndex follows from the new active index, and the grid is rebuilt around it.
      updateBeginIndex();
      moveVideoView();
      updatePlayBar();
    }
  }

  //切换到上一批镜头
  public void movePrevView()
  {
    if (mShowMax)
    {
      // 只显示1块
      int newIndex = mActiveIndex - 1;
      if (newIndex < 0)
      {
        // Maximized: stepping back from channel 0 wraps to the last channel.
        newIndex = mChannelCount - 1;
      }
      switchActiveView(newIndex);
      updateBeginIndex();
      moveVideoView();
      updatePlayBar();
    }
    else
    {
      // 多块窗口的处理
      //计算出一批窗口有多少个
      int count = mVideoMode * mVideoMode2;        //多块窗口里包含窗口数目
      if (mChannelCount <= count)
      {
        return; //与最大显示窗口数目相同
      }
      // Steps back a page and wraps to the last page. With page size 4 and 9 channels, begin 0
      // gives -4, then (9/4)*4 = 8. With 8 channels it gives 8, the remainder is 0 so it becomes
      // 7, and updateBeginIndex then places 7 on the page starting at 4.
      int newIndex = mBeginIndex - count;
      if (newIndex < 0)
      {
        newIndex = (mChannelCount / count) * count;
        if (mChannelCount % count == 0)
        {
          newIndex -= 1;
        }
      }
      switchActiveView(newIndex);
      updateBeginIndex();
      moveVideoView();
      updatePlayBar();
    }
  }

  /**
   * First channel of the shown page; when recomputed by updateBeginIndex it is a multiple of the
   * page size.
   */
  private int mBeginIndex = 0; // 当前正在布局的起始镜头

  protected void updateBeginIndex()
  {
    int count = mVideoMode * mVideoMode2;        //多块窗口里包含窗口数目
    // Keeps the current page if it already holds the active tile.
    if (mActiveIndex >= mBeginIndex && mActiveIndex < mBeginIndex+count)
    {
      return; // 无需更新
    }

    // Rescans from 0 in page-size steps; with page size 4 and active 9 it tries 0, 4, then 8 and
    // stops. The shown code sets both modes only to 1 or 2, so the step is never 0.
    mBeginIndex = 0;
    while (true)
    {
      int tmpIndex = mBeginIndex + count;
      if (mActiveIndex >= mBeginIndex && mActiveIndex < tmpIndex)
      {
        return;
      }
      else
      {
        mBeginIndex = tmpIndex;
      }
    }
  }

    /**
     * 横竖屏切换或者窗口模式布局改变后，重新调整所有窗口的布局和显示状态
     */
  protected void moveVideoView()
  {
      int width = getWidth();
      // Two pixels are taken from each side so that 1-pixel margins can frame the tiles.
      if (width > 0) width -= 2;
      int height = getHeight();
      if (height > 0) height -= 2;

      if (mShowMax)
      {
          // Maximized: every other tile is hidden and the active one fills the view inside a
          // 1-pixel margin.
          for (int i = 0; i < VIDEO_VIEW_COUNT; i++)
          {
              if (i != mActiveIndex) mVideoView[i].setVisibility(View.GONE);
          }
          // 只显示1块
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
          params.leftMargin = 1;
          params.topMargin = 1;

          mVideoView[mActiveIndex].setVisibility(View.VISIBLE);
          mVideoView[mActiveIndex].setLayoutParams(params);
          // CENTER_CROP replaces the FIT_XY set at creation for tiles that are shown.
          mVideoView[mActiveIndex].setScaleType(ImageView.ScaleType.CENTER_CROP);
          mVideoView[mActiveIndex].invalidate();
      }
      else
      {
        // 设置多块窗口的处理
          // 计算最小窗口大小
          int subWidth = width / mVideoMode;
          int subHeight = height / mVideoMode2;
          int nViewIndex = 0;
          for (int i = 0; i < mVideoMode2; i++)
          {
              for (int j = 0; j < mVideoMode; j++)
              {
                  // Row-major position on the page, offset by the page start and wrapped so the
                  // index stays within 0 to 31.
                  nViewIndex = mVideoMode * i + j + mBeginIndex;
                  nViewIndex = nViewIndex % VIDEO_VIEW_COUNT;
                  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(subWidth, subHeight);
                  params.topMargin = i * subHeight + i * 1;
                  params.leftMargin = j * subWidth + j * 1;
                  mVideoView[nViewIndex].setVisibility(View.VISIBLE);
                  mVideoView[nViewIndex].setLayoutParams(params);
                  mVideoView[nViewIndex].setLongClickable(true);
                  mVideoView[nViewIndex].setScaleType(ImageView.ScaleType.CENTER_CROP);
                  mVideoView[nViewIndex].invalidate();
                  Log.i( TAG, "moveVideoView: index = "+ nViewIndex );
              }
          }

          //隐藏其他窗口
          nViewIndex = 0;
          // tmp is the first channel after the shown page.
          int tmp = mBeginIndex + mVideoMode * mVideoMode2; //下一个
          if (tmp >= VIDEO_VIEW_COUNT)
          {
            //应隐藏 tmp%VIDEO_VIEW_COUNT 到 mBeginIndex 之间的视图
            nViewIndex = tmp % VIDEO_VIEW_COUNT;
            while (nViewIndex < mBeginIndex)
            {
              this.mVideoView[nViewIndex].setVisibility(View.GONE);
              mVideoView[nViewIndex].setLongClickable(false);
              nViewIndex++;
            }
          }
          else
          {
                //   1)  0 到计算出的起始
                for (int i = 0; i < mBeginIndex; i++)
                {
                    mVideoView[i].setVisibility(View.GONE);
                    mVideoView[i].setLongClickable(false);
                }
                //   2)  起始到窗口最多能显示的，  tmp 到 VIDEO_VIEW_COUNT-1
                for (int i = tmp; i < VIDEO_VIEW_COUNT; i++)
                {
                    mVideoView[i].setVisibility(View.GONE);
                    mVideoView[i].setLongClickable(false);
                }
          }
      }
  }

  public void stopAllAV()
  {
    // Stops all 32 players, including unused ones, and then any talkback.
    for (int index = 0; index < VIDEO_VIEW_COUNT; index++)
    {
      mRealPlay[index].StopAV();
    }

    stopTalkback();
  }

  public void setNMode(VehicleInfo vehi)
  {
    // Needs gViewerApp; only the vehicle's channels get the mode, and its channel count is assumed
    // to be at most 32.
    nMode = gViewerApp.getnmode();
    for (int index = 0; index < vehi.getChnCount(); index++)
    {
      mRealPlay[index].setnMode( nMode );
    }
  }

  public void setViewDev(VehicleInfo vehi)
  {
    mVehiIDNO = vehi.getVehiIDNO();

    // Binds each real channel to its player; the loop after it clears the unused players with
    // empty names.
    for (int index = 0; index < vehi.getChnCount(); index++)
    {
      mRealPlay[index].setViewInfo(
          vehi.getVehiName(),
          vehi.getVideoDevIdno(),
          index,
          vehi.getChannelName(index)
      );
    }
    for (int index = vehi.getChnCount(); index < VIDEO_VIEW_COUNT; index++)
    {
      mRealPlay[index].setViewInfo("", "", index, "");
    }

    boolean bNeedRelayOut = false;
    mChannelCount = vehi.getChnCount();
    Log.i( TAG, "通道数目 " + mChannelCount );

    // A one-channel vehicle forces a 1x1 grid on page 0.
    if (mChannelCount == 1)
    {
      if (mVideoMode != 1 || mBeginIndex != 0)
      {
        mVideoMode = 1;
        mVideoMode2 = 1;
        mBeginIndex = 0;
        switchActiveView(mBeginIndex);
        bNeedRelayOut = true;
      }
    }
    else
    {
      //大于1个通道时
      if (mBeginIndex != 0)
      {
        mBeginIndex = 0;
        switchActiveView(mBeginIndex);
        bNeedRelayOut = true;
      }

      //以多块窗口开始
      if (mVideoMode == 1)
      {
        mVideoMode = 2;
        mVideoMode2 = 2;
        bNeedRelayOut = true;
      }

      if (mShowMax)
      {
        mShowMax = false;
        bNeedRelayOut = true;
      }
    }

    // A relayout happens only when one of the branches above changed the layout state.
    if (bNeedRelayOut)
    {
      moveVideoView();
    }
  }

  public void playView()
  {
    // Without this privilege a toast shows and nothing else happens; the bar is not refreshed.
    if (!gViewerApp.checkPrivi("621"))
    {
      Toast.makeText(mContext, mContext.getText(R.string.no_privi), Toast.LENGTH_SHORT).show();
      return;
    }

    if (mShowMax || mVideoMode == 1)
    {
      // 最大化窗口播放或正单个窗口播放
      if (mRealPlay[mActiveIndex].isViewing())
      {
        mRealPlay[mActiveIndex].StopAV();
      }
      else
      {
        mRealPlay[mActiveIndex].StartAV(false);
        updateSound(); // 需要的话刷新发音通道
      }
    }
    else
    {
      // 多块窗口播放
      VehicleInfo vehi = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
      if (vehi != null)
      {
        int beginIndex = mBeginIndex;
        int endIndex = (mBeginIndex + mVideoMode * mVideoMode2);
        // Page toggle: if every channel on the page is viewing, all are stopped; otherwise StartAV
        // is called on each channel in range.
        if (isViewing())
        {
          // 全停
          for (int ii = beginIndex; ii < endIndex && ii < vehi.getChnCount(); ii++)
          {
            mRealPlay[ii].StopAV();
          }
        }
        else
        {
          // 全播
          for (int ii = beginIndex; ii < endIndex && ii < vehi.getChnCount(); ii++)
          {
            mRealPlay[ii].StartAV(false);
          }
          updateSound(); // 需要的话刷新发音通道
        }
      }
    }

    // 更新菜单
    updatePlayBar();
  }

  private void updatePlayBar()
  {
      mPreviewActivity.updatePlayBar();
  }

  public boolean isViewing()
  {
    // Starts true, and any channel on the page that is not viewing makes it false; an empty range
    // leaves it true.
    boolean isViewing = true;
    if (mShowMax || mVideoMode == 1)
    {
        return mRealPlay[mActiveIndex].isViewing();// 最大化窗口播放或正单个窗口
    }
    else
    {
      // An empty vehicle id means no device has been bound by setViewDev.
      if (mVehiIDNO.equals(""))
      {
          // 没播放任何视频
        return false;
      }

      // 多块窗口播放
      VehicleInfo vehi = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
      int beginIndex = mBeginIndex;
      int endIndex = (mBeginIndex + mVideoMode * mVideoMode2);
      for (int ii = beginIndex; ii < endIndex && ii < vehi.getChnCount(); ii++)
      {
        if (!mRealPlay[ii].isViewing())
        {
          isViewing = false;
        }
      }
    }
    return isViewing;
  }

  public  boolean isRecording()
  {
    boolean isRecording = false;
    if (mShowMax || mVideoMode == 1)
    {
      isRecording = mRealPlay[mActiveIndex].isRecording();// 最大化窗口播放或单个窗口播放
    }
    else
    {
      // 多窗口播放时，录像按钮要进行特别设置
      //    1. 全部通道未录像           --> 普通状态, 可全部录像
      //    2. 全部通道录像             -->       按下状态, 可全部停止
      //    3. 各通道有录像，有的未录    -->       普通状态，
      if (mVehiIDNO.equals(""))
      {
        return false;// 没播放任何视频
      }

      // True only when at least one channel is in range and all of them record; on a 2x2 page with
      // 3 channels, 3 recording gives true and 2 gives false.
      int recordCount = 0;
      int realCount = 0;
      // 多块窗口播放
      VehicleInfo vehi = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
      int beginIndex = mBeginIndex;
      int endIndex = (mBeginIndex + mVideoMode * mVideoMode2);
      for (int ii = beginIndex; ii < endIndex && ii < vehi.getChnCount(); ii++)
      {
        if (mRealPlay[ii].isRecording())
        {
          recordCount += 1;
        }
        realCount += 1;
      }

      if (realCount != 0 && recordCount == realCount)
      {
        isRecording = true; // 所有通道都在录像
      }
    }
    return isRecording;
  }

  public boolean isSounding()
  {
    return mIsSounding;
  }

  public void capturePng() //抓拍图片
  {
    // Maximized or single mode needs the active player to be viewing. On a page, a save is tried
    // on each index in the page range, and the toast below shows if any save succeeds.
    boolean isSaved = false;
    if (mShowMax || mVideoMode == 1)
    {
      if (mRealPlay[mActiveIndex].isViewing())
      {
        isSaved = mRealPlay[mActiveIndex].savePngFile();// 最大化窗口播放或单个窗口
      }
      else
      {
        Toast.makeText(mContext, mContext.getText(R.string.preview_focus_not_viewing_tip), Toast.LENGTH_SHORT).show();
      }
    }
    else
    {
      // 多块窗口播放
      boolean anyViewing = false;
      int beginIndex = mBeginIndex;
      int endIndex = (mBeginIndex + mVideoMode * mVideoMode2);
      for (int ii = beginIndex; ii < endIndex; ii++)
      {
        if (mRealPlay[ii].isViewing())
        {
          anyViewing = true;
        }

        if (mRealPlay[ii].savePngFile())
        {
          isSaved = true;
        }
      }

      if (!anyViewing)
      {
        Toast.makeText(mContext, mContext.getText(R.string.preview_not_viewing_tip), Toast.LENGTH_SHORT).show();
      }
    }

    if (isSaved)
    {
      Toast.makeText(mContext, mContext.getText(R.string.preview_capture_save) + "gStorage/snapshot",
              Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 判断焦点窗口是否在播放
   * @return
   */
  public boolean isFocusViewing()
  {
    return mRealPlay[mActiveIndex].isViewing();// 最大化窗口播放或单个窗口
  }

  public void ptzControl(int operat,int speed)
  {
    mRealPlay[mActiveIndex].ptzControl( operat, speed );
  }

  /**
   * Returns false on every denied call, but the toast shows at most once every 3000 ms, timed
   * separately from the sound check.
   */
  protected  boolean checkRecordPrivi()
  {
    if (!gViewerApp.checkPrivi("627"))
    {
      if (System.currentTimeMillis() - mRecordTipTime >= 3000L)
      {
        Toast.makeText(mContext, mContext.getText(R.string.no_privi), Toast.LENGTH_SHORT).show();
        mRecordTipTime = System.currentTimeMillis();
      }
      return false;
    }
    return true;
  }

  protected  boolean checkSoundPrivi()
  {
    if (!gViewerApp.checkPrivi("622"))
    {
      if (System.currentTimeMillis() - mSoundTipTime >= 3000L)
      {
        Toast.makeText(mContext, mContext.getText(R.string.no_privi), Toast.LENGTH_SHORT).show();
        mSoundTipTime = System.currentTimeMillis();
      }
      return false;
    }
    return true;
  }

  /**
   * Toggles on isRecording(): a stop that saves a file triggers the save toast, while a start
   * shows nothing unless no channel could start.
   */
  public void record()
  {
    boolean isSaved = false;
    if (mShowMax || mVideoMode == 1)
    {
      // 最大化窗口播放或单个窗口
      if (mRealPlay[mActiveIndex].isViewing())
      {
        if (checkRecordPrivi())
        {
          if (isRecording())
          {
            isSaved = mRealPlay[mActiveIndex].stopRecord();
          }
          else
          {
            mRealPlay[mActiveIndex].startRecord();
          }
        }
      }
      else
      {
        Toast.makeText(mContext, mContext.getText(R.string.preview_focus_not_viewing_tip), Toast.LENGTH_SHORT).show();
      }
    }
    else
    {
      // 多块窗口播放
      if (mVehiIDNO.equals(""))
      {
        Toast.makeText(mContext, mContext.getText(R.string.preview_not_viewing_tip), Toast.LENGTH_SHORT).show();// 没播放任何视频
      }
      else if (checkRecordPrivi())
      {
        VehicleInfo vehi = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
        int beginIndex = mBeginIndex;
        int endIndex = (mBeginIndex + mVideoMode * mVideoMode2);

        if (isRecording())
        {
          boolean canStopRecord = false;
          // Stops every channel in range; the save toast shows if any stopRecord call reports
          // success.
          for (int ii = beginIndex; ii < endIndex && ii < vehi.getChnCount(); ii++)
          {
            if (mRealPlay[ii].stopRecord())
            {
              canStopRecord = true;
            }
          }

          isSaved = canStopRecord;
        }
        else
        {
          boolean canPlayRecord = false;
          for (int ii = beginIndex; ii < endIndex && ii < vehi.getChnCount(); ii++)
          {
            if (mRealPlay[ii].startRecord())
            {
              canPlayRecord = true;
            }
          }
          // No channel on the page accepted startRecord, which is taken to mean none is viewing.
          if (!canPlayRecord)
            Toast.makeText(mContext, mContext.getText(R.string.preview_not_viewing_tip), Toast.LENGTH_SHORT).show();
        }
      }
    }

    if (isSaved)
    {
      Toast.makeText(mContext, mContext.getText(R.string.preview_record_save) + "gStorage/record", Toast.LENGTH_SHORT).show();
    }

    updatePlayBar();
  }

  public void sound()
  {
    // Turning on plays audio only from the active viewing player and stops talkback first, so
    // listening and talkback never run together from here.
    if (!mIsSounding)
    {
      if (mRealPlay[mActiveIndex].isViewing())
      {
        if (checkSoundPrivi())
        {
          stopTalkback();
          // 播放当前活动窗口的声音
          mRealPlay[mActiveIndex].playSound();
          mIsSounding = true;
          updatePlayBar();
        }
      }
      else
      {
        Toast.makeText(mContext, mContext.getText(R.string.preview_focus_not_viewing_tip), Toast.LENGTH_SHORT).show();
      }
    }
    else
    {
      // 停止声音
      if (!mVehiIDNO.equals(""))
      {
        VehicleInfo vehi = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
        // Turning off stops audio on every channel of the vehicle, not just the active one.
        for (int ii = 0; ii < vehi.getChnCount(); ii++)
        {
          mRealPlay[ii].stopSound();
        }
      }
      mIsSounding = false;
      updatePlayBar();
    }
  }

  protected void updateSound() //切换播放通道使用
  {
    // When listening is on and the new active player views but is silent, the others are silenced
    // and audio moves to it; otherwise audio is left as it was.
    if (mIsSounding)
    {
      if (mRealPlay[mActiveIndex].isViewing())
      {
        if (!mRealPlay[mActiveIndex].isSounding())
        {
          VehicleInfo vehi = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
          for (int ii = 0; ii < vehi.getChnCount(); ii++)
          {
            if (ii != mActiveIndex)
            {
              mRealPlay[ii].stopSound();
            }
          }

          mRealPlay[mActiveIndex].playSound();
        }
      }
    }
  }

  protected void closeSound() //关闭声音
  {
    // Also used by talkback before it opens the microphone; it only changes anything when
    // listening is on.
    if (mIsSounding)
    {
      if (!mVehiIDNO.equals(""))
      {
        VehicleInfo vehi = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
        for (int ii = 0; ii < vehi.getChnCount(); ii++)
        {
          mRealPlay[ii].stopSound();
        }
      }
      mIsSounding = false;
      updatePlayBar();
    }
  }

  public boolean isTalkback()
  {
    return mIsTalkback;
  }

  public void talkback() // 语音对讲
  {
    // Starting closes listening sound, creates the Talkback once and reuses it, and opens it for
    // the bound vehicle's video device.
    if (!mIsTalkback)
    {
      closeSound();
      if (mTalkback == null)
      {
        mTalkback = new Talkback();
      }

      VehicleInfo vehi = gViewerApp.findVehicleWithVehiIdno(mVehiIDNO);
      mTalkback.startTalkback(vehi.getVideoDevIdno(), 0);
      mIsTalkback = true;
      updatePlayBar();
    }
    else
    {
      stopTalkback();
    }
  }

    /**
     * 浮动菜单切换全屏状态
     * @param index
     */
  public void showOnceVideo(int index)
  {
        // Same as the listener's double tap, except the orientation lock is left unchanged.
        mShowMax = !mShowMax;
        mRealPlay[index].setIsMaxPlay(mShowMax);
        switchActiveView( index );
        setCurrentIndex(index);
        moveVideoView();
        updatePlayBar();
        postInvalidate();
  }

  /**
   * Posted from onLayout so the grid is recomputed with the new size.
   */
  final class ResizeVideoView implements Runnable
  {
    @Override
    public final void run()
    {
      moveVideoView();
    }
  }

  public void stopTalkback()
  {
    // Does nothing unless a talkback is active, so it is safe to call from stopAllAV and sound().
    if (mIsTalkback)
    {
      mTalkback.stopTalkback();
      mIsTalkback = false;
      updatePlayBar();
    }
  }

    /**
     * 横竖屏模式切换
     */
  public void selectScreentDirection() {
    Log.i( TAG, "selectScreentDirection: mShowMax = " + mShowMax );
    // Maximized lets the screen rotate freely, while the grid is locked to portrait; both go
    // through the static MainActivity instance.
    if (mShowMax) {
        Log.i( TAG, "selectScreentDirection: SCREEN_ORIENTATION_UNSPECIFIED" );
        MainActivity.mMainActivity.selectScreentDirection( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );

    } else {
        Log.i( TAG, "selectScreentDirection: SCREEN_ORIENTATION_PORTRAIT" );
        MainActivity.mMainActivity.selectScreentDirection( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }
  }

  public boolean getIsShowMax() {
    return mShowMax;
  }

  /**
   * Only sets the flag; no relayout or orientation change follows.
   */
  public void setIsShowMax(boolean isShowMax) {
    this.mShowMax = isShowMax;
  }

  public int getCurrentIndex() {
    return mActiveIndex;
  }

  /**
   * Moves the index without redrawing focus frames or updating sound, unlike switchActiveView.
   */
  public void setCurrentIndex(int index) {
    this.mActiveIndex = index;
  }

  /**
   * 视频窗口监听器
   */
  final class VideoPlayListener implements RealPlay.PlayListener
  {
    @Override
    public void onBeginPlay()
    {
    }
    @Override
    public void onClick(VideoView videoView,int index)
    {
      switchActiveView(index);
    }
    @Override
    public void onDbClick(VideoView videoView,int index)
    {
      Log.i( TAG, "onDbClick: selectScreentDirection "+ mShowMax );

      // Double tap toggles maximize, tells that player, focuses the tile, rebuilds the layout and
      // then updates the orientation lock.
      mShowMax = !mShowMax;
      mRealPlay[index].setIsMaxPlay(mShowMax);
      switchActiveView( index );
      setCurrentIndex(index);

      moveVideoView();
      updatePlayBar();
      postInvalidate();
      selectScreentDirection();
    }
    @Override
    public void onMoveLeft(VideoView videoView,int index)
    {
      // A swipe left goes to the previous channel or page, and a swipe right goes to the next.
      movePrevView();
    }
    @Override
    public void onMoveRight(VideoView videoView,int index)
    {
      moveNextView();
    }
    @Override
    public void onPtzCtrl(VideoView videoView,int index)
    {
    }
  }
}
