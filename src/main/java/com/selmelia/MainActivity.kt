package com.selmelia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import com.selmelia.files.FilesModule
import com.selmelia.links.Links
import com.selmelia.scan.Share
import com.selmelia.updates.SelfInstall
import com.selmelia.widget.DeadlineWidget
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Weak, so the companion can reach the activity without keeping a destroyed one alive.
    self = WeakReference(this)
    // Only a fresh launch handles the incoming share. A recreated activity would otherwise accept
    // the same intent again.
    if (savedInstanceState == null) {
      val launch = Share.accept(intent)
      if (launch != null && launch !== intent) {
        // Replaced before super.onCreate, so everything from there on sees the accepted intent.
        setIntent(launch)
      }
    }
    if (savedInstanceState == null) {
      // Links are offered only on a fresh create, so a restore does not replay the link.
      Links.offer(applicationContext, intent)
    }
    super.onCreate(savedInstanceState)
    applyCapture(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val wl = window.attributes
      // Seamless rotation skips the system's own cross-fade, leaving the transition to the
      // rotation cover.
      wl.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_SEAMLESS
      window.attributes = wl
    }
    applyNavBar()
    fillCutout()
    // Re-apply the nav bar styling whenever the display changes.
    try {
      val displayListener = object : android.hardware.display.DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        override fun onDisplayChanged(displayId: Int) {
          // The listener can fire after destroy and before it is unregistered.
          if (!isDestroyed) applyNavBar()
        }
      }
      val dmMgr = getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager
      dmMgr.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
      // Stored only after registration succeeds, so onDestroy unregisters only what was
      // registered.
      this.displayListener = displayListener
    } catch (_: Exception) {}
  }

  private var displayListener: android.hardware.display.DisplayManager.DisplayListener? = null

  override fun onDestroy() {
    displayListener?.let { l ->
      try { (getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager).unregisterDisplayListener(l) } catch (_: Exception) {}
    }
    displayListener = null
    super.onDestroy()
  }

  // Draw edge to edge (including the display cutout) and pad the content so it clears the bars and the hole.
  private fun fillCutout() {
    try {
      WindowCompat.setDecorFitsSystemWindows(window, false)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val wl = window.attributes
        wl.layoutInDisplayCutoutMode =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            // ALWAYS needs API 30. API 28–29 falls back to SHORT_EDGES.
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        window.attributes = wl
      }
      val content = findViewById<View>(android.R.id.content) ?: return
      // The backdrop paints the areas left by the padding (bars, hole strip, rail header).
      content.background = edgeBg
      edgeBg.paper.color = ThemePrefs.paper(this)
      edgeBg.card.color = ThemePrefs.card(this)
      edgeBg.line.color = ThemePrefs.divider(this)
      ViewCompat.setOnApplyWindowInsetsListener(content) { v, ins ->
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val bars = ins.getInsets(WindowInsetsCompat.Type.systemBars())
        val nav = ins.getInsets(WindowInsetsCompat.Type.navigationBars())
        val ime = ins.getInsets(WindowInsetsCompat.Type.ime())
        val d = resources.displayMetrics.density
        // In landscape, find how far a cutout reaches in from the left and from the right edge.
        val cutout = ins.displayCutout
        val rootW = v.rootView.width
        var leftHole = 0
        var rightHole = 0
        var holeTop = 0
        var holeBot = 0
        if (isLandscape && cutout != null && rootW > 0) {
          for (r in cutout.boundingRects) {
            val mid = r.centerX()
            // A cutout rect belongs to the edge its centre is nearer to. The right depth is
            // measured from the right edge, so with rootW 2400 and r.left 2320 the depth is 80 px.
            if (mid < rootW / 2) {
              leftHole = maxOf(leftHole, r.right) // left-edge hole
            } else {
              rightHole = maxOf(rightHole, rootW - r.left) // right-edge hole
            }
          }
        }
        // Padding that clears a hole of the given depth: the depth plus 4 dp, less 18 dp.
        val clear = { px: Int -> if (px > 0) maxOf(0, px + (4 * d).toInt() - (18 * d).toInt()) else 0 }
        val windowTop0 = maxOf(bars.top,
          if (isLandscape) 0 else ins.getInsets(WindowInsetsCompat.Type.displayCutout()).top)
        // Vertical band of the left hole, taken from its bounding rect.
        if (leftHole > 0 && cutout != null) {
          val brs = cutout.boundingRects
          // Picks the left rect that sets the deepest reach. If several rects tie, the last one
          // wins.
          for (r in brs) { if (r.centerX() < rootW / 2 && r.right == leftHole) { holeTop = r.top; holeBot = r.bottom } }
        }
        // Publish the left hole's geometry in dp; JS is notified when it changes.
        val fp = floatArrayOf(holeReachDp, holeClearDp, holeTopDp, holeBottomDp)
        holeReachDp = if (leftHole > 0) leftHole / d else 0f
        // Example at density 2.75 with a hole 80 px deep: 80 + 11 - 49 = 42 px of padding, which
        // is about 15.3 dp.
        holeClearDp = clear(leftHole).toFloat() / d
        // The band is relative to the padded top, not to the window edge, so JS can place things
        // against it directly.
        holeTopDp = if (leftHole > 0) (holeTop - windowTop0) / d else 0f
        holeBottomDp = if (leftHole > 0) (holeBot - windowTop0) / d else 0f
        if (!fp.contentEquals(floatArrayOf(holeReachDp, holeClearDp, holeTopDp, holeBottomDp))) try {
          Links.ctx?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("avertynEdge", null)
        } catch (_: Exception) {}
        // No left padding when the rail is wide enough to sit over the hole itself.
        val ipl = if (isLandscape && nav.left == 0 && leftHole > 0 &&
          railDp >= holeClearDp + 84f - 0.5f
        ) 0 else maxOf(nav.left, clear(leftHole))
        // Unlike the left side, the right padding always clears both the nav bar and any
        // right-edge hole.
        val ipr = maxOf(nav.right, clear(rightHole))
        // The nav bar's bottom inset only counts in portrait.
        val navBottom = if (isLandscape) 0 else nav.bottom
        // The keyboard counts as open only when its inset exceeds the nav bar's. Otherwise the
        // bottom padding stays 0 and the sticky footer uses navBottomDp.
        val kbOpen = ime.bottom > navBottom
        val ipb = (if (kbOpen) ime.bottom else 0)
        // Publish the reserved bottom (0 while the keyboard is open) for the sticky footer.
        val reservedDp = if (kbOpen) 0f else (navBottom / d)
        if (reservedDp != navBottomDp) {
          navBottomDp = reservedDp
          try { Links.ctx?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("avertynNavSpace", reservedDp.toDouble()) } catch (_: Exception) {}
        }

        // refitRoot posts relayouts and re-pins the root. Calling it only on a real padding change
        // keeps repeated inset passes from queueing more work.
        if (content.paddingTop != windowTop0 ||
          content.paddingLeft != ipl ||
          content.paddingRight != ipr ||
          content.paddingBottom != ipb
        ) {
          content.setPadding(ipl, windowTop0, ipr, ipb)
          refitRoot(content)
        }
        edgeBg.density = d
        edgeBg.top = windowTop0
        // The card strip is drawn only when the left padding is not the nav bar's own.
        edgeBg.left = (if (ipl > 0 && nav.left == 0) ipl else 0)
        edgeBg.pad = ipl
        edgeBg.bottom = navBottom
        ins
      }
      // Forces the first insets pass, because the listener alone waits for the next dispatch.
      ViewCompat.requestApplyInsets(content)
      // Re-pin the React root after every layout pass.
      (content as? ViewGroup)?.let { grp ->
        grp.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
          grp.post { holdRoot(grp) }
        }
      }
    } catch (_: Exception) {}
  }

  // Pins each React root's layout specs to the padded content size, updating only when the size moved.
  private fun holdRoot(content: ViewGroup) {
    try {
      val w = content.width - content.paddingLeft - content.paddingRight
      val h = content.height - content.paddingTop - content.paddingBottom
      // Skipped until content has a positive padded size, for example before the first layout.
      if (w <= 0 || h <= 0) return
      for (i in 0 until content.childCount) {
        val child = content.getChildAt(i)
        if (child is com.facebook.react.ReactRootView) {
          val tag = child.rootViewTag
          // Only roots that already have a positive tag can receive layout specs.
          if (tag > 0) {
            val remeasured = child.width != w || child.height != h
            if (remeasured) { child.forceLayout(); child.requestLayout() }
            // Specs are sent again when the child's size or the last pinned size differs from the
            // padded content size.
            if (remeasured || w != heldW || h != heldH) {
              (Links.ctx?.getNativeModule(com.facebook.react.uimanager.UIManagerModule::class.java))
                ?.updateRootLayoutSpecs(tag,
                  View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                  View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
                  0, 0)
              heldW = w; heldH = h
            }
          }
        }
      }
    } catch (_: Exception) {}
  }

  // Last size handed to updateRootLayoutSpecs.
  private var heldW = -1
  private var heldH = -1

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      applyNavBar()
      findViewById<View>(android.R.id.content)?.let { refitRoot(it) }
    }
  }

  private fun refitRoot(content: View) {
    (content as? ViewGroup)?.let {
      // Relayout the children, then re-pin the root on the following frame.
      it.post { try { for (i in 0 until it.childCount) { val k = it.getChildAt(i); k.forceLayout(); k.requestLayout() }; it.requestLayout() } catch (_: Exception) {}
        // Resetting the held size forces updateRootLayoutSpecs even when the size did not change.
        it.post { heldW = -1; heldH = -1; holdRoot(it) }
      }
      settledSoon()
    }
  }

  fun applyThemeColors() {
    edgeBg.paper.color = ThemePrefs.paper(this)
    edgeBg.card.color = ThemePrefs.card(this)
    edgeBg.line.color = ThemePrefs.divider(this)
    edgeBg.invalidateSelf()
    window.decorView.setBackgroundColor(ThemePrefs.paper(this))
    applyNavBar()
  }

  // Transparent nav bar with icon contrast for the current theme.
  private fun applyNavBar() {
    try {
      val orient = resources.configuration.orientation
      val ctrl = WindowInsetsControllerCompat(window, window.decorView)
      ctrl.show(WindowInsetsCompat.Type.navigationBars())
      ctrl.isAppearanceLightNavigationBars = !ThemePrefs.dark(this)
      @Suppress("DEPRECATION")
      window.navigationBarColor = 0x00000000
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        // Without this, API 29+ may draw a contrast scrim over the transparent bar.
        window.isNavigationBarContrastEnforced = false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        @Suppress("DEPRECATION") run { window.navigationBarDividerColor = 0x00000000 }
      // Bar changes can alter the insets, so padding is recomputed.
      findViewById<View>(android.R.id.content)?.let { ViewCompat.requestApplyInsets(it) }
    } catch (_: Exception) {}
  }

  override fun getMainComponentName(): String = "SelmeLia"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onNewIntent(intent: Intent) {
    val launch = Share.accept(intent)
    // Share.accept may return null, and then the original intent is used for all three steps.
    super.onNewIntent(launch ?: intent)
    setIntent(launch ?: intent)
    Links.offer(applicationContext, launch ?: intent)
  }

  // Orientation and display rotation seen last; baselines for the rotation cover.
  private var lastOrientation = -1
  private var lastRotation = 0

  override fun onConfigurationChanged(newConfig: Configuration) {
    val rot = displayRotation(this)
    // lastOrientation is -1 until the first resume sets a baseline, and no cover is shown without
    // one.
    if (lastOrientation != -1 && newConfig.orientation != lastOrientation) {
      showRotationCover(this, lastRotation, rot,
        newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE,
        // Not resumed: cover without a turning snapshot.
        !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    lastOrientation = newConfig.orientation
    lastRotation = rot
    super.onConfigurationChanged(newConfig)
    applyNavBar()
    settledSoon()
  }

  // Ask JS to re-measure, twice, after the layout has had time to settle.
  private fun settledSoon() {
    val root = window?.decorView ?: return
    // Two passes, at 350 ms and 900 ms, catch layouts that settle late.
    for (delay in longArrayOf(350, 900)) {
      root.postDelayed({
        try { Links.ctx?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("avertynSettled", null) } catch (_: Exception) {}
      }, delay)
    }
  }

  // Orientation the sensor currently points to, and since when.
  internal var pendingOri = -1
  internal var pendingSince = 0L

  override fun onPause() {
    // Clearing pendingOri makes the 120 ms hold start afresh after the next resume.
    try { orient?.disable() } catch (_: Exception) {}
    pendingOri = -1
    super.onPause()
  }

  override fun onResume() {
    startOrientation()
    // Baselines are reset on resume, so changes made while the activity was away never trigger a
    // cover.
    lastOrientation = resources.configuration.orientation
    lastRotation = displayRotation(this)
    applyNavBar()
    super.onResume()
    applyCapture(this)
    settledSoon()
    SelfInstall.foreground = true
    // Returning from an external app clears documents left behind for it.
    if (SelfInstall.externalOpen()) FilesModule.clearDocs(applicationContext)
    SelfInstall.externalClosed()
  }

  override fun onStop() {
    super.onStop()
    pendingOri = -1
    // A stopped activity does not keep forcing the last orientation the sensor picked.
    if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    SelfInstall.foreground = false
    // Documents stay while another app has one open.
    if (!SelfInstall.externalOpen()) FilesModule.clearDocs(applicationContext)
    SelfInstall.installIfQueued(applicationContext)
    try { DeadlineWidget.refresh(applicationContext) } catch (_: Exception) {}
  }

  companion object {
    private var self: WeakReference<MainActivity>? = null
    /**
     * Starts true, so the backdrop is solid tile colour until JS turns it off.
     */
    @Volatile var startCover: Boolean = true
    @Volatile var tileDp: Float = 0f
    @Volatile var railDp: Float = 0f
    @Volatile var holeReachDp: Float = 0f // the hole's depth off the left edge, in dp
    @Volatile var holeClearDp: Float = 0f // the left padding that clears it, in dp
    @Volatile var holeTopDp: Float = 0f   // the hole's band in dp from the window top
    @Volatile var holeBottomDp: Float = 0f
    @Volatile var navBottomDp: Float = 0f // space reserved at the bottom for the nav bar, in dp
    @Volatile var bottomCard: Boolean = false
    // Screen capture is allowed until this time (ms since epoch).
    @Volatile var captureUntil: Long = 0
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun showStartCover(on: Boolean) {
      // Unchanged values return early and cause no redraw.
      if (startCover == on) return; startCover = on
      self?.get()?.let { a -> a.runOnUiThread { a.edgeBg.invalidateSelf() } }
    }

    fun edgeTile(dp: Float) {
      if (tileDp == dp) return; tileDp = dp
      self?.get()?.let { a -> a.runOnUiThread { a.edgeBg.invalidateSelf() } }
    }

    fun edgeRail(dp: Float) {
      if (railDp == dp) return; railDp = dp
      self?.get()?.let { a ->
        a.runOnUiThread {
          // railDp feeds the left-padding rule in the insets listener, so insets are applied
          // again.
          a.findViewById<View>(android.R.id.content)?.let { content -> ViewCompat.requestApplyInsets(content) }
          a.edgeBg.invalidateSelf()
        }
      }
    }

    fun showBottomCard(on: Boolean) {
      if (bottomCard == on) return; bottomCard = on
      self?.get()?.let { a -> a.runOnUiThread { a.edgeBg.invalidateSelf() } }
    }

    @Volatile private var coverSeq = 0
    @Volatile private var covers: List<Cover> = emptyList()
    private var turnAngle = 0f
    @Volatile private var coverLand = false
    private class Cover(val view: View, val content: WeakReference<View>?, val bmp: Bitmap?)
    // Covers still fading out.
    private val fading = mutableListOf<View>()
    fun displayRotation(activity: Activity): Int = try {
      val dpy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
      dpy?.rotation ?: 0
    } catch (_: Exception) { 0 }
    // Collects the decor views of showing React modal dialogs under v.
    private fun modalRoots(v: View, out: MutableList<FrameLayout>) {
      if (v is com.facebook.react.views.modal.ReactModalHostView) {
        var d: android.app.Dialog? = null
        try { d = v.getDialog() } catch (_: Throwable) {}
        // The contains check stops a dialog being added twice and keeps the recursion from
        // looping. Recursing into the dialog's decor finds modals nested inside it.
        if (d != null && d.isShowing) (d.getWindow()?.decorView as? FrameLayout)?.also { if (!out.contains(it)) { out.add(it); modalRoots(it, out) } }
      } else if (v is ViewGroup) for (i in 0 until v.childCount) modalRoots(v.getChildAt(i), out)
    }
    // Covers the window (and any modal dialogs) with a snapshot of the old pose, or plain paper,
    // until rotationDoneFor() or a 2 s timeout.
    fun showRotationCover(activity: Activity, fromRotation: Int, toRotation: Int, toLandscape: Boolean,
      still: Boolean = false) {
      val root = activity.window?.decorView as? FrameLayout ?: return
      // Covers from an earlier rotation are removed at once, and half-faded ones are cancelled, so
      // covers never stack.
      removeNow()
      for (v in fading.toList()) try { v.animate().cancel(); (v.parent as? ViewGroup)?.removeView(v) } catch (_: Throwable) {}
      fading.clear()
      val roots = mutableListOf(root)
      try { modalRoots(root, roots) } catch (_: Throwable) {}
      // Signed quarter turns from the old rotation to the new one, normalised into (-180, 180].
      // For example, 0→1 gives -90, 3→0 gives 270 and then -90, 0→3 gives -270 and then 90, and
      // 0→2 gives -180 and then 180.
      val rot = ((fromRotation - toRotation) * 90) % 360
      val delta = when { rot > 180 -> rot - 360; rot <= -180 -> rot + 360; else -> rot }
      turnAngle = if (still) 0f else delta.toFloat()
      val made = ArrayList<Cover>()
      roots.forEachIndexed { idx, dr ->
        val cv = dr.findViewById<View>(android.R.id.content)
        // Leftover transforms from an interrupted cover are cleared.
        cv?.let { it.animate().cancel(); it.rotation = 0f; it.scaleX = 1f; it.scaleY = 1f }
        val w = dr.width; val h = dr.height
        var bmp: Bitmap? = null; var snap: View? = null
        // Half-resolution snapshot, turned to match the old pose.
        if (!still && w > 0 && h > 0 && (w > h) != toLandscape && fromRotation != toRotation) {
          try {
            // Half resolution cuts memory to a quarter. A 1080×2400 window gives a 540×1200
            // ARGB_8888 bitmap of about 2.6 MB instead of 10.4 MB.
            bmp = Bitmap.createBitmap(maxOf(1, (w * 0.5f).toInt()), maxOf(1, (h * 0.5f).toInt()), Bitmap.Config.ARGB_8888)
            Canvas(bmp).also { c -> c.scale(0.5f, 0.5f); dr.draw(c) }
            // Sized to the old w and h and centred, then turned by turnAngle, so it lines up with
            // the old pose inside the rotated window.
            snap = ImageView(activity).apply { setImageBitmap(bmp); scaleType = ImageView.ScaleType.FIT_XY; rotation = turnAngle; layoutParams = FrameLayout.LayoutParams(w, h, Gravity.CENTER) }
          } catch (_: Throwable) { bmp?.recycle(); bmp = null; snap = null }
        }
        // Without a snapshot only the base window gets a plain paper cover.
        if (snap == null && idx == 0) snap = View(activity).apply { setBackgroundColor(ThemePrefs.paper(activity)); layoutParams = FrameLayout.LayoutParams(-1, -1) }
        snap?.apply {
          isClickable = false
          // High elevation keeps the cover above the content and its children.
          elevation = 10000f
          dr.addView(this)
          val tr = cv?.let { WeakReference(it) }
          made.add(Cover(this, tr, bmp))
        }
      }
      // coverSeq ties the timeout to this call. A later showRotationCover makes this timeout a
      // no-op.
      coverSeq++; coverLand = toLandscape; covers = made; val mine = coverSeq
      main.postDelayed({ if (coverSeq == mine) hideRotationCover() }, 2000)
    }
    // Layout has settled in the given orientation; drop the cover if it was made for it.
    fun rotationDoneFor(land: Boolean) {
      main.post { if (covers.isNotEmpty() && land == coverLand) hideRotationCover() }
    }
    fun hideRotationCover() {
      // Views may only be touched on the main thread, so calls from elsewhere are re-posted there.
      if (Looper.myLooper() != Looper.getMainLooper()) { main.post { hideRotationCover() }; return }
      val list = covers
      if (list.isEmpty()) return
      covers = emptyList()
      val t = turnAngle; turnAngle = 0f
      list.forEach { c ->
        c.content?.get()?.let { cv -> cv.animate().cancel(); cv.rotation = 0f; cv.scaleX = 1f; cv.scaleY = 1f }
        c.view.animate().cancel()
        fading.add(c.view)
        val finish = Runnable {
          fading.remove(c.view)
          try { (c.view.parent as? ViewGroup)?.removeView(c.view) } catch (_: Throwable) {}
          // The bitmap is recycled 200 ms after removal rather than at once.
          c.bmp?.let { b -> main.postDelayed({ try { b.recycle() } catch (_: Throwable) {} }, 200) }
        }
        // Fade out (turning a snapshot back upright); remove after 600 ms if the animation never ends.
        try {
          c.view.animate().alpha(0f)
            .setDuration(if (c.bmp != null) 240 else 140)
            .setInterpolator(PathInterpolator(0.2f, 0f, 0f, 1f))
            .apply { if (c.bmp != null && t != 0f) rotation(0f) }
            .withEndAction(finish).start()
          // Fallback in case withEndAction never runs. The parent check skips the removal when the
          // animation already finished.
          main.postDelayed({ if (c.view.parent != null) finish.run() }, 600)
        } catch (_: Throwable) { finish.run() }
      }
    }
    private fun removeNow() {
      val list = covers
      if (list.isEmpty()) return
      covers = emptyList()
      list.forEach { c ->
        c.view.animate().cancel()
        (c.view.parent as? ViewGroup)?.removeView(c.view)
        c.bmp?.let { b -> main.postDelayed({ b.recycle() }, 200) }
      }
    }

    // Blocks screenshots unless capture is allowed until captureUntil.
    fun applyCapture(activity: Activity) {
      val w = activity.window ?: return
      // Capture is blocked by default. With captureUntil at 0 the window is always secure.
      if (System.currentTimeMillis() < captureUntil) w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      else w.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
  }

  // Backdrop behind the padded content: paper, the left card strip, the rail header and the bottom card.
  private val edgeBg = object : android.graphics.drawable.Drawable() {
    val paper = Paint().apply { color = 0xFFEFEFF1.toInt() }
    val card = Paint().apply { color = 0xFFFBFBFC.toInt() }
    val tile = Paint().apply { color = Color.BLACK }
    val line = Paint().apply { color = 0xFFE2E2E7.toInt() }
    var density = 1f
    var top = 0
    var left = 0 // the width of the card strip at the window's edge, in px
    var pad = 0  // the content's left padding, in px
    var bottom = 0
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.OPAQUE
    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: android.graphics.ColorFilter?) {}
    override fun draw(c: Canvas) {
      val b = bounds
      if (startCover) { c.drawRect(b, tile); return }
      c.drawRect(b, paper)
      // Tile mode: black left column and top band only.
      if (tileDp > 0f) {
        // The black left column covers the card strip plus tileDp dp.
        c.drawRect(b.left.toFloat(), b.top.toFloat(), b.left + left + tileDp * density, b.bottom.toFloat(), tile)
        c.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), (b.top + top).toFloat(), tile)
        return
      }
      if (left > 0) {
        c.drawRect(b.left.toFloat(), (b.top + top).toFloat(), (b.left + left).toFloat(), b.bottom.toFloat(), card)
      }
      // In landscape, extend the rail's card colour and its divider into the top inset.
      if (railDp > 0f && top > 0 && b.width() > b.height()) {
        // x0 is the window edge when the card strip is drawn (left == pad), otherwise the end of
        // the nav bar's padding. For example, pad 120 with left 0 and railDp 84 at density 2.75
        // spans 120 to 351 px.
        val x0 = (b.left + pad - left).toFloat()
        val x1 = b.left + pad + railDp * density
        c.drawRect(x0, b.top.toFloat(), x1, (b.top + top).toFloat(), card)
        // The divider is round(density) px wide and never thinner than 1 px, so density 2.75 gives
        // 3 px.
        c.drawRect(x1 - kotlin.math.max(1f, Math.round(density).toFloat()), b.top.toFloat(), x1, (b.top + top).toFloat(), line)
      }
      if (bottom > 0 && bottomCard) c.drawRect(b.left.toFloat(), (b.bottom - bottom).toFloat(), b.right.toFloat(), b.bottom.toFloat(), card)
    }
  }

  private var orient: OrientationEventListener? = null

  private fun autoRotateOn(): Boolean = try {
    // A missing setting or a failed read counts as auto-rotate off.
    Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
  } catch (_: Exception) { false }

  // With auto-rotate on, request the orientation the sensor has held for at least 120 ms.
  private fun startOrientation() {
    try {
      if (orient == null) orient = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
        override fun onOrientationChanged(deg: Int) {
          if (deg == ORIENTATION_UNKNOWN || isFinishing) return
          // With auto-rotate off, any orientation forced earlier is released back to the system.
          if (!autoRotateOn()) {
            pendingOri = -1
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
              requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            return
          }
          val ori = when {
            // Within 30° of 0 is portrait, 60–120° is reverse landscape and 240–300° is landscape.
            // Upside-down portrait is never requested.
            deg <= 30 || deg >= 330 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            deg in 60..120 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            deg in 240..300 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> -1
          }
          // Readings between the bands (31–59°, 121–239°, 301–329°) cancel the pending target, so
          // the hold must start again.
          if (ori == -1) { pendingOri = -1; return }
          val t = SystemClock.uptimeMillis()
          // A new target restarts the timer. For example, a target first seen at t = 1000 is
          // requested from the first reading at or after t = 1120.
          if (ori != pendingOri) { pendingOri = ori; pendingSince = t; return }
          if (t - pendingSince < 120) return
          // Written only on a change, since each assignment can restart the orientation handling.
          if (requestedOrientation != ori) requestedOrientation = ori
      }}
      // On devices that cannot detect orientation the listener is never enabled.
      orient?.let { if (it.canDetectOrientation()) it.enable() }
    } catch (_: Exception) {}
  }
}
