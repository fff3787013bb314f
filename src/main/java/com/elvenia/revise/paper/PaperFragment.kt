/*
 * Runs a paper session: it shows one question at a time from the PaperData in the arguments,
 * offering text answers as up to six radio buttons or image answers as a grid with a zoom view.
 * Changed answers and bookmark toggles are recorded locally and queued. Each of the two queues
 * sends one PaperApi request at a time, and each 200 response sends the next entry. A countdown
 * covers the whole paper, or one minute per question in time attack. Ending the paper flushes both
 * queues on a coroutine before the exit request; its reply returns home and, for a submitted
 * paper, shows results that lead on to ReviewFragment. onCreateView must set the mode flags and
 * screenWidth before binding views, and the answer orders must be built before the first question
 * is shown.
 */
package com.elvenia.revise.paper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.transition.Fade
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.adapter.AnswerAdapter
import com.elvenia.revise.adapter.ImageAnswerAdapter
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.errors.ResponseObject
import com.elvenia.revise.callback.BitmapCallback
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.callback.ImageBindCallback
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.model.Answer
import com.elvenia.revise.model.ChosenAnswer
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.Question
import com.elvenia.revise.model.Subject
import com.elvenia.revise.model.Topic
import com.elvenia.revise.dialog.DialogManager
import com.elvenia.revise.dialog3.LoadingDialog
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.support.PasswordValidator
import com.ortiz.touchview.TouchImageView
import `in`.srain.cube.views.GridViewWithHeaderAndFooter
import kotlin.random.Random
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit

class PaperFragment:BaseFragment() {

    /**
     * Always replaced in onCreateView: time attack sets its own title, and any other paper gets
     * the revision or assessment title.
     */
    private var headerTitle = "Revision"

    private lateinit var btnBack: ImageButton
    private lateinit var btnNext: ImageButton

    /**
     * Overwritten in onCreateView with the platform's short animation time before any zoom can
     * run.
     */
    private var animDuration: Int = 300
    /**
     * Index into paperData.questions of the question on screen. It is also the row read from
     * answerOrders and the key used for chosenAnswers, bookmarks and both queues.
     */
    private var currentQuestion = 0
    /**
     * Set when the paper type is "timeAttack". Each question then gets a one-minute timer, Back
     * stays hidden, the bookmark and review buttons are hidden and disabled, and reaching the end
     * submits the paper directly.
     */
    private var isTimeAttack = false
    /**
     * True for any mode other than "subject". startCountdown then starts no timer and hides the
     * timer label.
     */
    private var isRevision = false

    /**
     * The current question's correct answers followed by its wrong answers, rebuilt by
     * showAnswers. Entries in answerOrders are indexes into this list.
     */
    private var questionAnswers:ArrayList<Answer> = ArrayList()
    /**
     * One shuffled list per question: entry i is the questionAnswers index shown in display slot
     * i. It is built when the paper opens, so going back to a question shows the same order.
     */
    private val answerOrders:ArrayList<ArrayList<Int>> = ArrayList()
    /**
     * Maps a question index to its last recorded answer. Its size is the answered count passed to
     * the review dialog, and submitNextAnswer reads the queued question's answer from it.
     */
    private val chosenAnswers:HashMap<Int,ChosenAnswer> = HashMap()
    /**
     * Question indexes waiting to be saved. The head is the one being sent, and it is removed only
     * on a 200. Recording a question twice queues it twice, and each send reads the latest answer
     * from chosenAnswers.
     */
    private val answerQueue:ArrayList<Int> = ArrayList()
    /**
     * Holds at most one entry per question index, updated in place on later toggles; it supplies
     * the time sent with a queued bookmark.
     */
    private val bookmarks:ArrayList<BookmarkEntry> = ArrayList()
    /**
     * Distinct question indexes whose bookmark state is waiting to be sent. The state sent is read
     * from the question when the request goes out, so several toggles before a send end in one
     * request carrying the latest state.
     */
    private val bookmarkedQueue:ArrayList<Int> = ArrayList()

    /**
     * Only one timer runs at a time, because startCountdown cancels the previous timer before
     * replacing it.
     */
    private var countDownTimer: CountDownTimer? = null
    private lateinit var customProgressDialog: LoadingDialog
    private lateinit var paperDialogController: DialogManager

    // Volatile: flushQueues reads them, and then the queues the main thread empties before clearing them, from another thread.
    @Volatile private var isAnswerSaving = false
    @Volatile private var isBookmarkSaving = false
    /**
     * Set by the radio group, grid taps and the zoom view's select button. saveCurrentAnswer
     * records an answer only while this is true, so showing a question again without touching it
     * queues nothing.
     */
    private var answerChanged = false

    private var imageAnswerAdapter: ImageAnswerAdapter?= null
    private var answerAdapter: AnswerAdapter?= null

    /**
     * Display width in pixels, taken in onCreateView. Question and instruction images are scaled
     * to it, and it is passed to ImageAnswerAdapter.
     */
    var screenWidth: Int = 0
        private set

    private var paperData: PaperData? = null
    private lateinit var container:LinearLayout

    private lateinit var btnBookmark:ImageButton
    private lateinit var lblHeader:TextView
    private lateinit var lblSubHeader:TextView
    private lateinit var lblQnNo:TextView
    private lateinit var lblTimer:TextView
    private lateinit var lblInstruction:TextView
    private lateinit var imageInstruction:ImageView
    private lateinit var lblQuestion:TextView
    private lateinit var imageQuestion:ImageView
    private lateinit var gridImageAnswers: GridViewWithHeaderAndFooter
    private lateinit var gridImageAnswersZoom: RecyclerView
    private lateinit var radiogrpTextAnswers:RadioGroup
    private lateinit var radioAnswer1:RadioButton
    private lateinit var radioAnswer2:RadioButton
    private lateinit var radioAnswer3:RadioButton
    private lateinit var radioAnswer4:RadioButton
    private lateinit var radioAnswer5:RadioButton
    private lateinit var radioAnswer6:RadioButton
    private lateinit var btnNavigation:ImageView

    private lateinit var layoutZoomView: RelativeLayout
    private lateinit var layoutZoomHeader: LinearLayout
    private lateinit var expandedImageView: TouchImageView
    private lateinit var layoutZoomFooter: LinearLayout
    private lateinit var btnCloseZoom: ImageView
    private lateinit var btnSelectAnswer: Button
    /**
     * Zoom level seen at the previous touch-image change, so each change is compared with the last
     * one and not with the level at opening.
     */
    var zoomScale = 1.0f

    /**
     * The thumbnail the zoom grew from. It is hidden with alpha 0 while zoomed and restored to 1
     * when the un-zoom animation ends or is cancelled.
     */
    private var zoomSourceView: View?= null
    /**
     * The zoom or un-zoom set now running. It is cancelled before a new one starts, and the
     * listeners set it back to null on end or cancel.
     */
    private var zoomAnimator: Animator? = null

    init{
        DateTime()
    }

    /**
     * The header's visibility is the only state read, and the footer always follows it. The early
     * returns skip the fade when the bars are already in the requested state, so repeated zoom
     * events do not restart it.
     */
    fun setZoomChrome(isVisible: Boolean) {
        val newVis: Int
        val fade = Fade()
        fade.duration = 200

        if (isVisible) { // ---------------------------------- Toggle on
            if (layoutZoomHeader.visibility == VISIBLE) return
            newVis = VISIBLE

            fade.addTarget(layoutZoomHeader)
            fade.addTarget(layoutZoomFooter)
            TransitionManager.beginDelayedTransition(layoutZoomView, fade)
            layoutZoomHeader.visibility = VISIBLE
        } else { // ----------------------------------------- Toggle off
            if (layoutZoomHeader.visibility != VISIBLE) return
            newVis = GONE

            fade.addTarget(layoutZoomHeader)
            fade.addTarget(layoutZoomFooter)
            TransitionManager.beginDelayedTransition(layoutZoomView, fade)
            layoutZoomHeader.visibility = GONE
        }

        // Toggle the bottom bar together with the top bar.
        layoutZoomFooter.visibility = newVis
    }
    /**
     * The alpha is set to 0 before the view is made visible, so the view fades in instead of
     * flashing at full opacity.
     */
    fun fadeInZoomView() {
        layoutZoomView.alpha = 0f
        layoutZoomView.visibility = VISIBLE

        // Animate the content view to 100% opacity; once done, back press
        // closes the zoom view.
        layoutZoomView.animate()
            .alpha(1f)
            .setDuration(animDuration.toLong())
            .setListener(object : AnimatorListenerAdapter() {
                // A cut-short fade-in registers the same back-press callback as one that finishes,
                // so back press still closes the zoom.
                override fun onAnimationCancel(animation: Animator) {
                    MainActivity.instance?.setBackPressCallback(DoneCallback {
                        fadeOutZoomView()
                        null
                    })
                }

                override fun onAnimationEnd(animation: Animator) {
                    MainActivity.instance?.setBackPressCallback(DoneCallback {
                        fadeOutZoomView()
                        null
                    })
                }
            })
    }
    fun fadeOutZoomView() {

        // Animate the content view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        layoutZoomView.animate()
            .alpha(0f)
            .setDuration(animDuration.toLong())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    layoutZoomView.visibility = View.GONE
                    // Resetting the zoom after the view is hidden means the next image opens
                    // unzoomed.
                    expandedImageView.resetZoom()

                }
            })
    }

    /**
     * Position -1 is used for the instruction and question images. A position of 0 or more means
     * an image answer tapped in the grid, which also fills the answer strip and shows the select
     * button.
     */
    private fun zoomImageFromThumb(thumbView: View, imageBitmap: Bitmap, position: Int = -1) {
        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        zoomSourceView = thumbView
        if (zoomAnimator != null) {
            zoomAnimator!!.cancel()
        }

        // Load the high-resolution "zoomed-in" image.
        expandedImageView.setImageBitmap(imageBitmap)

        // Calculate the starting and ending Rect in the global coordinate system.
        val startBounds = Rect()
        val finalBounds = Rect()
        val globalOffset = Point()

        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the container
        // view. Also set the container view's offset as the origin for the
        // bounds, since that's the origin for the positioning animation
        // properties (X, Y).
        zoomSourceView!!.getGlobalVisibleRect(startBounds)
        container.getGlobalVisibleRect(finalBounds, globalOffset)
        startBounds.offset(-globalOffset.x, -globalOffset.y)
        finalBounds.offset(-globalOffset.x, -globalOffset.y)
        val adjustedStartBounds = RectF(startBounds)
        val adjustedFinalBounds = RectF(finalBounds)

        // Adjust the start bounds to be the same aspect ratio as the final
        // bounds using the "center crop" technique. This prevents undesirable
        // stretching during the animation. Also calculate the start scaling
        // factor (the end scaling factor is always 1.0).
        val startScale: Float
        // Worked example of the center crop: with final bounds 1000x2000 (ratio 0.5) and a 200x200
        // thumbnail (ratio 1), the test is false, so startScale = 200/1000 = 0.2, startHeight =
        // 0.2 × 2000 = 400 and deltaHeight = (400 − 200)/2 = 100. Moving the top up and the bottom
        // down by 100 gives 200x400, which has the final ratio.
        if (adjustedFinalBounds.width() / adjustedFinalBounds.height() >
            adjustedStartBounds.width() / adjustedStartBounds.height()
        ) {
            // Extend start bounds horizontally
            startScale = adjustedStartBounds.height() / adjustedFinalBounds.height()
            val startWidth = startScale * adjustedFinalBounds.width()
            val deltaWidth = (startWidth - adjustedStartBounds.width()) / 2
            adjustedStartBounds.left -= deltaWidth.toInt().toFloat()
            adjustedStartBounds.right += deltaWidth.toInt().toFloat()
        } else {
            // Extend start bounds vertically
            startScale = adjustedStartBounds.width() / adjustedFinalBounds.width()
            val startHeight = startScale * adjustedFinalBounds.height()
            val deltaHeight = (startHeight - adjustedStartBounds.height()) / 2
            adjustedStartBounds.top -= deltaHeight.toInt().toFloat()
            adjustedStartBounds.bottom += deltaHeight.toInt().toFloat()
        }

        // Hide the thumbnail and show the zoomed-in view. When the animation
        // begins, it will position the zoomed-in view in the place of the
        // thumbnail.
        zoomSourceView!!.alpha = 0f


        // Fade in the zoom view.
        fadeInZoomView()

        // With the pivot at the top-left corner, scaling grows from the animated X and Y, so the
        // scaled image stays lined up with the start bounds.
        expandedImageView.pivotX = 0f
        expandedImageView.pivotY = 0f

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        val set = AnimatorSet()
        set.play(
            ObjectAnimator.ofFloat(
                expandedImageView, View.X,
                adjustedStartBounds.left, adjustedFinalBounds.left
            )
        ).with(
            ObjectAnimator
                .ofFloat(
                    expandedImageView, View.Y, adjustedStartBounds.top,
                    adjustedFinalBounds.top
                )
        ).with(
            ObjectAnimator
                .ofFloat(
                    expandedImageView, View.SCALE_X, startScale, 1f
                )
        ).with(
            ObjectAnimator
                .ofFloat(
                    expandedImageView, View.SCALE_Y, startScale, 1f
                )
        )
        set.duration = animDuration.toLong()
        set.interpolator = DecelerateInterpolator()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                zoomAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                zoomAnimator = null
            }
        })
        set.start()
        // The set is stored after start so that a close tap during the grow cancels it.
        zoomAnimator = set


        // Upon clicking the zoomed-in image, toggle the visibility of
        // the navigation area.
        expandedImageView.setOnClickListener {
            setZoomChrome(layoutZoomHeader.visibility != VISIBLE)
        }

        zoomScale = expandedImageView.currentZoom
        // Triggered while the image scale or position in view changes:
        // zooming in hides the navigation area, zooming out shows it.
        expandedImageView.setOnTouchImageViewListener {
            val currentZoom = expandedImageView.currentZoom
            // A negative delta means zooming in. For example, going from 1.0 to 1.05 gives −0.05,
            // which is below −0.04, so the bars hide; going from 1.05 back to 1.0 gives 0.05,
            // which is above 0.03, so they show. A change inside that band leaves the bars as they
            // are but still updates zoomScale.
            val zoomDelta = zoomScale - currentZoom
            if (zoomDelta < -0.04) {
                setZoomChrome(false)
            } else if (zoomDelta > 0.03) {
                setZoomChrome(true)
            }
            zoomScale = currentZoom
        }

        // Upon clicking the close button, animate the image back to the
        // original view and fade out the zoom view.
        btnCloseZoom.setOnClickListener{
            // Animate all four positioning properties back to the
            // starting bounds, to 'un-zoom' the image.
            if (zoomAnimator != null) {
                zoomAnimator!!.cancel()
            }
            // Each animator is given only an end value, so it runs from the image's current X, Y
            // and scale back to the thumbnail bounds computed for this zoom.
            val set = AnimatorSet()
            set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, adjustedStartBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, adjustedStartBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale)).with(
                    ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale)
                )
            set.setDuration(animDuration.toLong())
            set.interpolator = DecelerateInterpolator()
            set.addListener(object : AnimatorListenerAdapter() {
                // A cancelled un-zoom still restores the thumbnail and fades the view out, so the
                // zoom view does not stay open.
                override fun onAnimationCancel(animation: Animator) {
                    zoomSourceView!!.alpha = 1f
                    zoomAnimator = null

                    fadeOutZoomView();
                }

                override fun onAnimationEnd(animation: Animator) {
                    zoomSourceView!!.alpha = 1f
                    zoomAnimator = null

                    fadeOutZoomView();
                }
            })
            set.start()
            zoomAnimator = set

        }
        if(position >= 0){
            // Inside apply, chosenAnswers is the adapter's own list, not the fragment's map. The
            // strip gets the grid's answers with the tapped one marked as selected.
            answerAdapter?.apply {
                selectedPosition = position
                items = imageAnswerAdapter!!.answers
                chosenAnswers.clear()
                chosenAnswers.add(items[position])
                notifyDataSetChanged()
            }
            btnSelectAnswer.visibility = VISIBLE
            // Marks the answer as changed, selects answerAdapter's selectedPosition in the grid,
            // and then runs the same un-zoom as the close button.
            btnSelectAnswer.setOnClickListener{
                answerChanged = true
                selectImageAnswer(answerAdapter!!.selectedPosition)
                // Animate all four positioning properties back to the
                // starting bounds, to 'un-zoom' the image.
                if (zoomAnimator != null) {
                    zoomAnimator!!.cancel()
                }
                val set = AnimatorSet()
                set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, adjustedStartBounds.left))
                    .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, adjustedStartBounds.top))
                    .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale)).with(
                        ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale)
                    )
                set.setDuration(animDuration.toLong())
                set.interpolator = DecelerateInterpolator()
                set.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationCancel(animation: Animator) {
                        zoomSourceView!!.alpha = 1f
                        zoomAnimator = null

                        fadeOutZoomView();
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        zoomSourceView!!.alpha = 1f
                        zoomAnimator = null

                        fadeOutZoomView()
                    }
                })
                set.start()
                zoomAnimator = set
            }
        }
        else{
            // Instruction and question images are not answers, so nothing can be selected from
            // them.
            btnSelectAnswer.visibility = GONE
        }
    }

    /**
     * Each call loads four typefaces from assets again; views must already be bound.
     */
    private fun setupFonts() {
        val boldFont = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
        lblHeader.typeface = boldFont
        lblQnNo.typeface = boldFont
        btnSelectAnswer.typeface = boldFont

        val semiBoldFont = Typeface.createFromAsset(context!!.assets, "Montserrat-SemiBold.otf")
        lblSubHeader.typeface = semiBoldFont
        lblTimer.typeface = semiBoldFont

        val regularFont = Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")
        lblQuestion.typeface = regularFont
        radioAnswer1.typeface = regularFont
        radioAnswer2.typeface = regularFont
        radioAnswer3.typeface = regularFont
        radioAnswer4.typeface = regularFont
        radioAnswer5.typeface = regularFont
        radioAnswer6.typeface = regularFont

        val italicFont = Typeface.createFromAsset(context!!.assets, "Montserrat-Italic.otf")
        lblInstruction.typeface = italicFont
    }

    /**
     * Grades 0 to 10 map to MainActivity.grades, and any other grade leaves an empty prefix. The
     * subject label is taken from the paper and the topic from the question; the paper's own topic
     * is used only when the paper has no subject. For example, grade 3 with subject "Maths" and
     * question topic "Fractions" gives grades[3] + " Maths - Fractions".
     */
    private fun showQuestionHeader(questionData:Question) {
        val subjectData: Subject? = paperData!!.subject
        val topicData: Topic? = paperData!!.topic
        var gradeStr = ""
        when (paperData!!.grade) {
            0 -> gradeStr = MainActivity.grades[0]
            1 -> gradeStr = MainActivity.grades[1]
            2 -> gradeStr = MainActivity.grades[2]
            3 -> gradeStr = MainActivity.grades[3]
            4 -> gradeStr = MainActivity.grades[4]
            5 -> gradeStr = MainActivity.grades[5]
            6 -> gradeStr = MainActivity.grades[6]
            7 -> gradeStr = MainActivity.grades[7]
            8 -> gradeStr = MainActivity.grades[8]
            9 -> gradeStr = MainActivity.grades[9]
            10 -> gradeStr = MainActivity.grades[10]
        }
        if (subjectData != null) {
            gradeStr += " " + subjectData.label + if (questionData.topic!=null) " - " + questionData.topic!!.label else ""
        } else {
            if (topicData != null) gradeStr += " " + topicData.label
        }
        lblSubHeader.text = gradeStr
    }
    /**
     * In time attack, every display of a question restarts the one-minute timer, including a
     * display reached from the review dialog.
     */
    private fun populateQuestion(){
        if(isTimeAttack){
            startMinuteTimer(1);
        }

        //setup question header
        var qnNo: String = (currentQuestion + 1).toString()
        var totalQn: String = paperData!!.questions.size.toString()
        if(currentQuestion + 1 < 10){
            qnNo = "0$qnNo"
        }

        if(paperData!!.questions.size < 10){
            totalQn = "0$totalQn"
        }

        lblQnNo.text = "$qnNo / $totalQn"


        //show question
        val questionData: Question = paperData!!.questions[currentQuestion]
        showQuestionHeader(questionData)
        // The bookmark button reflects the question's own flag, which toggleBookmark and
        // restorePaper keep current.
        btnBookmark.isSelected = paperData!!.questions[currentQuestion].isBookmarked

        if(questionData.instructionText.length > 0){
            lblInstruction.text = questionData.instructionText
        }
        else{
            lblInstruction.text = ""
        }

        // The image's height is set from screenWidth to keep its aspect ratio. For example, with a
        // 1080 px screen, a 400x200 image gets 1080 × 200/400 = 540. Returning false from both
        // listener methods lets Glide still set the image, or the error drawable, into the view.
        if(questionData.instructionImage != null) {
            val requestOptions: RequestOptions = RequestOptions()
                .error(R.drawable.loading_image)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            imageInstruction.visibility = VISIBLE
            Glide.with(context!!)
                .load(questionData.instructionImage)
                .apply(requestOptions)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        val imgVw: View = imageInstruction
                        imgVw.measure(0, 0)
                        val params: ViewGroup.LayoutParams = imgVw.getLayoutParams()
                        if (resource != null) {
                            val width = resource.intrinsicWidth
                            val height = resource.intrinsicHeight
                            params.height = (screenWidth * (height.toDouble() / width)).toInt()
                            imgVw.setLayoutParams(params)
                        }
                        // The grid is notified so it lays out again around the header, whose image
                        // height has just changed.
                        if (imageAnswerAdapter != null) imageAnswerAdapter!!.notifyDataSetChanged()
                        return false
                    }
                })
                .into(imageInstruction)
        }
        else{
            imageInstruction.visibility = GONE
        }

        if(questionData.questionBody.length > 0){
            lblQuestion.text = questionData.questionBody
        }
        else {
            lblQuestion.text = ""
        }

        if(questionData.questionImage != null) {
            val requestOptions: RequestOptions = RequestOptions()
                .error(R.drawable.loading_image)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            imageQuestion.visibility = VISIBLE
            Glide.with(layoutInflater.context)
                .load(questionData.questionImage)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        val imgVw: View = imageQuestion
                        imgVw.measure(0, 0)
                        val params: ViewGroup.LayoutParams = imgVw.getLayoutParams()
                        if (resource != null) {
                            val width = resource.intrinsicWidth
                            val height = resource.intrinsicHeight
                            params.height = (screenWidth * (height.toDouble() / width)).toInt()
                            imgVw.setLayoutParams(params)
                        }
                        if (imageAnswerAdapter != null) imageAnswerAdapter!!.notifyDataSetChanged()
                        return false
                    }
                })
                .apply(requestOptions)
                .into(imageQuestion)
        }
        else{
            imageQuestion.visibility = GONE
        }

        //show answers
        val answers1:ArrayList<Answer> = questionData.correctAnswers
        val answers2:ArrayList<Answer> = questionData.wrongAnswers
        val chosenAnswer: (ChosenAnswer?) = questionData.chosenAnswer

        showAnswers(answers1,answers2,chosenAnswer)
    }

    /**
     * Quitting cancels the timer, closes the paper dialogs and ends the paper with submitted
     * false. The confirmation's positive label is passed as null.
     */
    private fun confirmQuit(){
        MainActivity.instance!!.showConfirmation(getString(R.string.quitpaper), getString(R.string.msg_quitpaper), DoneCallback {
            this@PaperFragment.countDownTimer?.cancel()
            paperDialogController.dismissDialogs()
            customProgressDialog.show()
            endPaper(false)
            null
        }, null, getString(R.string.cancel))
    }

    /**
     * The value is in minutes: 1 gives 60000 ms. initPaper passes the paper's timeGiven.
     */
    private fun startMinuteTimer(minutes:Int){
        val duration = (minutes * 60 * 1000).toLong()
        startCountdown(duration)
    }
    /**
     * Any running timer is replaced. In revision mode no timer runs and the label is hidden, so
     * onFinish can never end the paper.
     */
    private fun startCountdown(duration:Long) {
        if(!isRevision){
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
            }

            countDownTimer = object : CountDownTimer(duration, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Minutes and seconds are split from the remaining time. For example, 83,500
                    // ms gives mins 1 and secs 83 − 60 = 23, shown as "01:23".
                    val mins = TimeUnit.MINUTES.toMinutes(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    var minutes = mins.toString()
                    if(mins < 10) minutes = "0$minutes"

                    val secs = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(
                        millisUntilFinished))
                    var seconds = secs.toString()
                    if(secs < 10) seconds = "0$seconds"

                    val t2 = "$minutes:$seconds"
                    lblTimer.text = t2
                }

                // In time attack, a finished minute moves to the next question, which on the last
                // question submits the paper. Otherwise the current answer is saved and the paper
                // ends as submitted.
                override fun onFinish() {
                    if(isTimeAttack){
                        goNext()
                    } else{
                        saveCurrentAnswer()
                        customProgressDialog.updateMessage(getString(R.string.msg_timeup))
                        customProgressDialog.show()
                        endPaper(true)
                    }
                }
            }
            countDownTimer!!.start()
            lblTimer.visibility = VISIBLE
        }
        else{
            lblTimer.visibility = GONE
        }
    }

    /**
     * Builds a random ordering per question by drawing the remaining indexes one at a time. With
     * count 3: temp is [0,1,2]; drawing position 1 takes 1, leaving [0,2]; drawing 1 takes 2,
     * leaving [0]; the last draw takes 0, giving [1,2,0].
     */
    private fun buildAnswerOrders(){
        val questions = paperData!!.questions
        answerOrders.clear()
        for(i in 0 until questions.size){
            val question: Question = questions[i]
            val indexes:ArrayList<Int> = ArrayList()
            val count = question.wrongAnswers.size + question.correctAnswers.size
            val temp:ArrayList<Int> = ArrayList()
            for(k in 0 until count){
                temp.add(k)
            }
            for(j in 0 until count){
                val index: Int = Random.Default.nextInt(0,count-j)
                indexes.add(temp[index])
                temp.removeAt(index)
            }
            answerOrders.add(indexes)
        }
    }

    /**
     * The type of the first correct answer decides text or image mode for the whole question, so
     * each question needs at least one correct answer.
     */
    private fun showAnswers(correctAnswers:ArrayList<Answer>,wrongAnswers:ArrayList<Answer>,chosenAnswer:ChosenAnswer?){
        questionAnswers.clear()
        radiogrpTextAnswers.clearCheck()
        questionAnswers.addAll(correctAnswers)
        questionAnswers.addAll(wrongAnswers)

        if(correctAnswers[0].type == "string"){
            radiogrpTextAnswers.visibility = VISIBLE
            for(i in 0 until questionAnswers.size){
                // Display slot i shows questionAnswers[answerOrders[currentQuestion][i]].
                val answerIndex = answerOrders[currentQuestion][i]
                var answer = questionAnswers[answerIndex]
                var selected = false
                if(chosenAnswer != null) {
                    val foundUserAnswer = chosenAnswer.answers
                    for (j in 0 until foundUserAnswer.size) {
                        // A slot is checked when any previously chosen answer has the same
                        // content.
                        if (foundUserAnswer[j].content == answer.content) {
                            selected = true
                        }
                    }
                }
                bindTextAnswer(i, answer, selected)
            }

            // Unused slots are hidden: with four answers, slots 4 and 5 are cleared. With more
            // than six answers, remaining is negative, the loop does not run, and bindTextAnswer
            // drops the slots past 5.
            val remaining = 6 - questionAnswers.size
            for(i in 0 until remaining){
                bindTextAnswer(questionAnswers.size + i, null)
            }
            // Both image adapters are emptied, so the grid shows only the header that holds the
            // text question.
            imageAnswerAdapter?.apply {
                answers.clear()
                notifyDataSetChanged()
            }
            answerAdapter?.apply{
                items.clear()
                notifyDataSetChanged()
            }
        }
        else{
            radiogrpTextAnswers.visibility = GONE
            val imageAnswers:ArrayList<Answer> = ArrayList()
            for(i in 0 until questionAnswers.size){
                val answerIndex = answerOrders[currentQuestion][i]
                var answer = questionAnswers[answerIndex]
                imageAnswers.add(answer)
            }
            // A new adapter is built for each image question. Earlier chosen answers are passed in
            // so they show as selected.
            if(chosenAnswer != null) {
                imageAnswerAdapter = ImageAnswerAdapter(
                    context!!,
                    screenWidth,
                    imageAnswers,
                    chosenAnswer.answers,
                    null,
                    false,
                    ImageBindCallback { view, image, pos ->
                        zoomImageFromThumb(view, image, pos)
                        null
                    }
                )
            }
            else {
                imageAnswerAdapter = ImageAnswerAdapter(
                    context!!,
                    screenWidth,
                    imageAnswers,
                    null,
                    null,
                    false,
                    ImageBindCallback { view, image, pos ->
                        zoomImageFromThumb(view, image, pos)
                        null
                    }
                )
            }
            // The header grid measures a row by its column count, which stays -1 until the grid's
            // first measure; a paper that opens on an image question is measured here first.
            if (gridImageAnswers.numColumns < 0) gridImageAnswers.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), 0)
            gridImageAnswers.setAdapter(imageAnswerAdapter)
            gridImageAnswers.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, pos: Int, _: Long ->
                // A tap in the grid is an edit too, as the zoom view's select button marks it.
                answerChanged = true
                selectImageAnswer(pos)
            }
            imageAnswerAdapter!!.notifyDataSetChanged()
        }

        // Cleared last, because checking restored radios during binding fires the group listener
        // and sets the flag.
        answerChanged = false
        // This is what first dismisses the loading dialog shown in onCreateView.
        if(customProgressDialog.isShowing) customProgressDialog.dismiss()
    }

    /**
     * Single choice: the grid adapter's user answers are cleared before the answer at index is
     * added.
     */
    private fun selectImageAnswer(index:Int){
        imageAnswerAdapter!!.userAnswers.clear()
        imageAnswerAdapter!!.userAnswers.add(imageAnswerAdapter!!.answers[index])
        imageAnswerAdapter!!.notifyDataSetChanged()
    }

    /**
     * Used by the strip's bitmap callback. The zoom is reset first so the new image does not open
     * at the previous zoom level.
     */
    private fun showExpandedImage(bitmap: Bitmap) {
        expandedImageView.resetZoom()
        expandedImageView.setImageBitmap(bitmap)
    }

    /**
     * Slots 0 to 5 map to the six radios, and any other slot is ignored. A null answer clears and
     * hides its radio.
     */
    private fun bindTextAnswer(i:Int, answer: Answer?, selected: Boolean = false){
        var answerVw:RadioButton
        when(i){
            0 -> { answerVw = radioAnswer1 }
            1 -> { answerVw = radioAnswer2 }
            2 -> { answerVw = radioAnswer3 }
            3 -> { answerVw = radioAnswer4 }
            4 -> { answerVw = radioAnswer5 }
            5 -> { answerVw = radioAnswer6 }
            else -> return
        }
        if(selected) radiogrpTextAnswers.check(answerVw.id)

        if(answer == null){
            answerVw.text = ""
            answerVw.visibility = GONE

            return
        }

        answerVw.isChecked = selected
        answerVw.visibility = VISIBLE
        answerVw.text = answer.content
    }

    /**
     * For text answers, the checked radio's slot is mapped through answerOrders to the answer. For
     * image answers, the grid adapter's first user answer is used. Returns null when nothing is
     * chosen or the question has no answers.
     */
    private fun currentSelectedAnswer():Answer?{
        val currentAnswer = radiogrpTextAnswers.checkedRadioButtonId
        if(questionAnswers.size > 0){
            val questionData: Question = paperData!!.questions[currentQuestion]
            return if(questionData.correctAnswers[0].type == "string"){

                val index = when(currentAnswer){
                    R.id.radioAnswer1 -> 0
                    R.id.radioAnswer2 -> 1
                    R.id.radioAnswer3 -> 2
                    R.id.radioAnswer4 -> 3
                    R.id.radioAnswer5 -> 4
                    R.id.radioAnswer6 -> 5
                    else -> -1
                }
                if(index < 0) null else{ questionAnswers[answerOrders[currentQuestion][index]] }
            } else {
                if(imageAnswerAdapter!!.userAnswers.size <= 0) null else imageAnswerAdapter!!.userAnswers[0]
            }
        }
        return null
    }
    /**
     * The answer is saved before the index changes, so it is recorded for the question it was
     * given on. On the last question, time attack submits the paper; other modes open the review
     * dialog.
     */
    fun goNext(){
        saveCurrentAnswer()
        if(currentQuestion < paperData!!.questions.size - 1) {
            currentQuestion++
            if(currentQuestion > 0 && !isTimeAttack) btnBack.visibility = VISIBLE
            populateQuestion()
            if(isTimeAttack){
                startMinuteTimer(1)
                DateTime()
            }
        }
        else{
            if(isTimeAttack) {
                val msg: String = getString(R.string.msg_submit)
                customProgressDialog.updateMessage(msg)
                customProgressDialog.show()
                endPaper(true)
            }
            else paperDialogController.showReviewDialog(paperData!!, chosenAnswers.size, null, null, null)
        }
    }
    /**
     * In time attack this only saves, because moving back is not allowed there.
     */
    fun goBack(){
        saveCurrentAnswer()
        if(!isTimeAttack){
            if(currentQuestion > 0) {
                currentQuestion--
                populateQuestion()
                if(currentQuestion <= 0) btnBack.visibility = GONE
            }
        }
    }
    /**
     * Called from the review dialog's index callback. Back is shown only for an index above 0
     * outside time attack.
     */
    fun navigateToQuestion(index:Int){
        saveCurrentAnswer()
        currentQuestion = index
        if(currentQuestion <= 0) btnBack.visibility = GONE
        else if(!isTimeAttack) btnBack.visibility = VISIBLE
        populateQuestion()

        if(isTimeAttack) startMinuteTimer(1)
    }

    /**
     * Flips the button, then creates or updates the entry for this question and queues its index
     * once. A request is sent only when none is in flight. The question's flag is updated too, so
     * the bookmark request and later answer saves carry the new state.
     */
    private fun toggleBookmark(){
        val todate: String = DateTime().toString()
        btnBookmark.isSelected = !btnBookmark.isSelected
        val entryData = BookmarkEntry()
        entryData.time = todate
        entryData.bookmarked = btnBookmark.isSelected
        entryData.index = currentQuestion
        var exists = false
        for(i in 0 until bookmarks.size){
            if(bookmarks[i].index == entryData.index){
                exists =true
                bookmarks[i].bookmarked = btnBookmark.isSelected
            }
        }
        if(!exists){
            bookmarks.add(entryData)
        }

        paperData!!.questions[currentQuestion].isBookmarked = entryData.bookmarked!!

        if(!bookmarkedQueue.contains(entryData.index!!)) bookmarkedQueue.add(entryData.index!!)
        if(!isBookmarkSaving) submitNextBookmark(todate)
    }
    /**
     * An answer is recorded only when one is chosen and it has changed since the question was
     * shown.
     */
    private fun saveCurrentAnswer(){
        val currentAnswer = currentSelectedAnswer()
        if(currentAnswer != null && answerChanged) {
            recordAnswer(currentQuestion, arrayListOf(currentAnswer),paperData!!.questions[currentQuestion].isBookmarked)
        }
    }

    /**
     * Each given answer is checked against the correct answers. For example, one answer matching a
     * correct one gives selected = [true]; a matching and a non-matching answer give [true,
     * false].
     */
    private fun recordAnswer(questionIndex:Int, answers:ArrayList<Answer>, bookmarked:Boolean){
        val questionData = paperData!!.questions[questionIndex]
        val correctAnswers = questionData.correctAnswers
        val selected:ArrayList<Boolean> = ArrayList<Boolean>()
        // One boolean per given answer: true when it matches any correct answer. Text answers
        // compare by content, image answers by url.
        for(i in 0 until answers.size){
            selected.add(correctAnswers.any { if(it.type == "string") it.content == answers[i].content else it.url == answers[i].url })
        }
        val todate: String = DateTime().toString()
        // The second argument is true only when selected holds no false, that is, when every given
        // answer matched a correct one.
        val answerData = ChosenAnswer(todate,selected.contains(false).not(), answers)
        chosenAnswers[questionIndex] = answerData
        answerQueue.add(questionIndex)
        paperData!!.questions[questionIndex].chosenAnswer = answerData
        paperData!!.questions[questionIndex].isBookmarked = bookmarked

        // Starts the chain only when it is idle. Otherwise the response to the request in flight
        // picks up this queued entry.
        if(!isAnswerSaving) submitNextAnswer(todate)
    }

    /**
     * An empty queue sends nothing and leaves the flag as it is. The state sent is the question's
     * current isBookmarked, not the state at the time of queueing.
     */
    private fun submitNextBookmark(time:String){
        if(bookmarkedQueue.size > 0){
            isBookmarkSaving = true
            val bookmarkedItem = bookmarkedQueue[0]
            val questionData = paperData!!.questions[bookmarkedItem]

            PaperApi.INSTANCE.markQuestion(BaseFragment.companion.activity!!,MainActivity.member.uid,MainActivity.member.accessToken,
                paperData!!.paperId,questionData.questionId,time,questionData.isBookmarked,object:DataCallback{
                override fun onData(request: ApiRequest): Void? {
                    handleBookmarkResponse(request)
                    return null
                }
            })
        }
    }
    /**
     * On a 200, the head is removed and the next index is sent with its entry's time; the early
     * return keeps isBookmarkSaving set while the chain continues. On a failure the head stays
     * queued and the flag is cleared below, so the next toggle sends it again.
     */
    private fun handleBookmarkResponse(request: ApiRequest){
        val result:ResponseObject? = request.response

        if(result != null){
            if(result.responseCode == 200) {
                if(AppConfig.accessor.isLoggingEnabled()){
                    try{
                        // These toasts show only when logging is enabled, and any lookup error is
                        // printed and ignored.
                        val qNum = (bookmarkedQueue[0] + 1).toString()
                        val entry = bookmarks.first { it.index == bookmarkedQueue[0] }
                        if (entry.bookmarked!!) Toast.makeText(context, "Question $qNum bookmarked!", Toast.LENGTH_SHORT)
                            .show() else Toast.makeText(
                            context,
                            "Question $qNum bookmark removed!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    catch(e:Exception){
                        e.printStackTrace()
                    }
                }

                if(bookmarkedQueue.size > 0) {
                    bookmarkedQueue.removeAt(0)
                    if(bookmarkedQueue.size > 0){
                        submitNextBookmark(bookmarks.first { it.index == bookmarkedQueue[0] }.time!!)
                        return
                    }
                }
            }
            else{
                // An invalid or expired token starts a session refresh; this branch itself sends
                // no retry.
                val jsonError = ErrorResponse.Companion.errorOf(result.jsonResult)
                val error = ErrorResponse.Companion.parse(jsonError)

                if(error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired"){
                    BaseFragment.companion.activity?.refreshSession()
                    return
                }

                if(AppConfig.accessor.isLoggingEnabled()) { Toast.makeText(context, "failed, pause for now, will try again later when another answer has been submitted",
                    Toast.LENGTH_SHORT).show()}
            }
        }
        else {
            if(AppConfig.accessor.isLoggingEnabled()) { Toast.makeText(context, "failed, pause for now, will try again later when another answer has been submitted",
                Toast.LENGTH_SHORT).show()}
        }
        isBookmarkSaving = false
    }

    /**
     * A blank time falls back to the answer's own answeredAt. The answer sent is the latest one in
     * chosenAnswers for the head index.
     */
    private fun submitNextAnswer(time:String){
        if(answerQueue.size > 0){
            isAnswerSaving = true
            val questionData:Question = paperData!!.questions.get(answerQueue[0])
            if(chosenAnswers.containsKey(answerQueue[0])) {
                val answerData:ChosenAnswer = chosenAnswers[answerQueue.get(0)]!!

                var timeAnswered = time
                if (time.isBlank()) timeAnswered = answerData.answeredAt
                PaperApi.INSTANCE.saveAnswer(
                    BaseFragment.companion.activity!!,
                    MainActivity.member.uid,
                    MainActivity.member.accessToken,
                    paperData!!.paperId,
                    questionData.questionId,
                    timeAnswered,
                    answerData.answers,
                    questionData.isBookmarked,
                    object:DataCallback{
                    override fun onData(request: ApiRequest): Void? {
                        handleAnswerResponse(request)
                        return null
                    }
                })
            }
        }
    }
    /**
     * Same chain as the bookmark responses: a 200 removes the head and sends the next entry. A
     * failure keeps the head and clears isAnswerSaving, so the next recorded answer sends it
     * again.
     */
    private fun handleAnswerResponse(request: ApiRequest){

        val result:ResponseObject? = request.response
        if(result != null){
            if(result.responseCode == 200) {
                if(AppConfig.accessor.isLoggingEnabled()) { Toast.makeText(context, "Answer for ${(answerQueue[0] + 1)} submitted successfully!",
                    Toast.LENGTH_SHORT).show()
                }

                if(answerQueue.size > 0) {
                    answerQueue.removeAt(0)
                    if(answerQueue.size > 0){
                        // Later entries are sent with the time their own answer was recorded.
                        submitNextAnswer(chosenAnswers[answerQueue[0]]!!.answeredAt)
                        return
                    }
                }
            }
            else{
                val jsonError = ErrorResponse.Companion.errorOf(result.jsonResult)
                val error = ErrorResponse.Companion.parse(jsonError)

                if(error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired"){
                    // Unlike the bookmark path, this branch falls through, so isAnswerSaving is
                    // still cleared below.
                    BaseFragment.companion.activity?.refreshSession()
                }
                else {
                    if(AppConfig.accessor.isLoggingEnabled()) { Toast.makeText(context, "failed, pause for now, will try again later when another answer has been submitted",
                        Toast.LENGTH_SHORT).show() }
                }
            }
        }
        else {
            if(AppConfig.accessor.isLoggingEnabled()) { Toast.makeText(context, "failed, pause for now, will try again later when another answer has been submitted",
                Toast.LENGTH_SHORT).show() }
        }

        isAnswerSaving = false
    }

    /**
     * Runs on a coroutine so draining the queues does not block the main thread; the end request
     * is sent only after both queues are empty. The saves and the end request go through the
     * activity, as the fragment may be detached, and its context gone, before they are sent.
     */
    private fun endPaper(submitted:Boolean){
        GlobalScope.launch{
            flushQueues()
            // Sent only after flushQueues has returned, which happens once both queues are empty.
            PaperApi.INSTANCE.exitPaper(
                BaseFragment.companion.activity!!,
                MainActivity.member.uid,
                MainActivity.member.accessToken,
                paperData!!.paperId,
                submitted,
                object:DataCallback{
                    override fun onData(request: ApiRequest): Void? {
                        handleEndPaperResponse(submitted, request)
                        return null
                    }
                })
        }
    }
    /**
     * On a 200, the timer stops and the home page shows; a submitted paper then shows results. A
     * token error refreshes the session and calls endPaper again, which flushes the queues once
     * more. The progress dialog is dismissed in every branch.
     */
    private fun handleEndPaperResponse(submitted: Boolean, request: ApiRequest){
        val result:ResponseObject? = request.response
        if(result != null){
            if(result.responseCode == 200) {
                countDownTimer?.cancel()
                BaseFragment.companion.activity?.showHomePage()

                if(submitted) {
                    // The exit reply is parsed as the marked paper, and the score is its
                    // correctlyAnswered count out of its question count.
                    val paperData: PaperData = PaperData.companion.parse(result.jsonResult!!)
                    val correct = paperData.correctlyAnswered.size
                    val questions = paperData.questions.size
                    BaseFragment.companion.activity?.rateAppIfDue()
                    // Closing the results dialog opens ReviewFragment for the marked paper through
                    // ShowPaperCallback.
                    paperDialogController.showResultsDialog(correct, questions, paperData, DoneCallback {
                        ShowPaperCallback(paperData).onDone()
                        null
                    })
                }
            }
            else{
                val jsonError = ErrorResponse.Companion.errorOf(result.jsonResult)
                val error = ErrorResponse.Companion.parse(jsonError)

                if(error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired"){
                    BaseFragment.companion.activity?.refreshSession(DoneCallback {
                        endPaper(submitted)
                        null
                    })
                }
                else {
                    if(AppConfig.accessor.isLoggingEnabled()) {
                        Toast.makeText(
                            context,
                            "failed, pause for now, will try again later when another answer has been submitted",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    isBookmarkSaving = false
                }
            }
        }
        else {
            if(AppConfig.accessor.isLoggingEnabled()) {
                Toast.makeText(
                    context,
                    "failed, pause for now, will try again later when another answer has been submitted",
                    Toast.LENGTH_SHORT
                ).show()
            }
            isBookmarkSaving = false
        }

        if(customProgressDialog.isShowing) customProgressDialog.dismiss()
    }

    /**
     * isTimeAttack must already be set, because it decides whether the review and bookmark buttons
     * can be used. The question header is inflated separately and added to the image grid, so the
     * question and text answers scroll together with the image answers.
     */
    private fun bindViews(view:View, inflater: LayoutInflater){
        container = view.findViewById(R.id.container)
        lblHeader = view.findViewById(R.id.lblHeader)
        lblSubHeader = view.findViewById(R.id.lblSubHeader)
        lblQnNo = view.findViewById(R.id.lblQnNo)
        lblTimer = view.findViewById(R.id.lblTimer)

        btnBookmark = view.findViewById(R.id.btnBookmark)
        btnBookmark.setOnClickListener {
            toggleBookmark()
        }

        gridImageAnswers = view.findViewById(R.id.gridImageAnswers)

        btnBack = view.findViewById(R.id.btnBack)
        btnBack.setOnClickListener{ goBack() }
        btnNext = view.findViewById(R.id.btnNext)
        btnNext.setOnClickListener {
            goNext()
        }
        layoutZoomHeader = view.findViewById(R.id.layoutZoomHeader)
        layoutZoomView = view.findViewById(R.id.layoutZoomView)
        btnCloseZoom = view.findViewById(R.id.btnCloseZoom)

        layoutZoomFooter = view.findViewById(R.id.layoutZoomFooter)

        // The zoom view's answer strip scrolls horizontally.
        val horizontalLayoutManager: LinearLayoutManager? = LinearLayoutManager(context,
            LinearLayoutManager.HORIZONTAL, false)
        gridImageAnswersZoom = view.findViewById(R.id.gridImageAnswersZoom)
        gridImageAnswersZoom.layoutManager = horizontalLayoutManager

        btnSelectAnswer = view.findViewById(R.id.btnSelectAnswer)

        expandedImageView = view.findViewById(R.id.expandedImageView)

        btnNavigation = view.findViewById(R.id.btnNavigation)
        btnNavigation.setOnClickListener {
            // Saving first means the answered count in the review dialog includes the question on
            // screen.
            saveCurrentAnswer()
            paperDialogController.showReviewDialog(paperData!!, chosenAnswers.size, null, null, null)
        }

        if (isTimeAttack) {
            btnNavigation.visibility = INVISIBLE
            btnNavigation.isEnabled = false
            btnBookmark.visibility = INVISIBLE
            btnBookmark.isEnabled = false
        } else {
            btnNavigation.visibility = VISIBLE
            btnNavigation.isEnabled = true
            btnBookmark.visibility = VISIBLE
            btnBookmark.isEnabled = true
        }

        // Inflated with no parent and later added to the grid as its header view.
        val subView: View = inflater.inflate(R.layout.subfragment_paper_question_info, null)
        lblInstruction = subView.findViewById(R.id.lblInstruction)
        imageInstruction = subView.findViewById(R.id.imageInstruction)
        imageInstruction.setOnClickListener {
            if(paperData!!.questions[currentQuestion].instructionImage != null){
                // A null bitmap ends the tap without opening the zoom.
                val bitmap = PasswordValidator.getBitmapFromImageView(imageInstruction) ?: return@setOnClickListener
                zoomImageFromThumb(imageInstruction, bitmap)
            }
        }
        lblQuestion = subView.findViewById(R.id.lblQuestion)
        imageQuestion = subView.findViewById(R.id.imageQuestion)
        imageQuestion.setOnClickListener {
            if(paperData!!.questions[currentQuestion].questionImage != null){
                val bitmap = PasswordValidator.getBitmapFromImageView(imageQuestion) ?: return@setOnClickListener
                zoomImageFromThumb(imageQuestion, bitmap)
            }
        }
        radiogrpTextAnswers = subView.findViewById(R.id.radiogrpTextAnswers)
        // Every check change, including clearCheck and checks made while binding, sets the flag.
        // showAnswers clears it after binding.
        radiogrpTextAnswers.setOnCheckedChangeListener(object:  RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                answerChanged = true
            }
        })
        radioAnswer1 = subView.findViewById(R.id.radioAnswer1)
        radioAnswer1.setOnCheckedChangeListener(object:  CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                // A checked radio shows white text and an unchecked one black; each of the six
                // radios has the same listener.
                val colorId = if (checked) R.color.white else R.color.black
                radioAnswer1.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        colorId
                    )
                )
            }
        })
        radioAnswer2 = subView.findViewById(R.id.radioAnswer2)
        radioAnswer2.setOnCheckedChangeListener(object:  CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                val colorId = if (checked) R.color.white else R.color.black
                radioAnswer2.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        colorId
                    )
                )
            }
        })
        radioAnswer3 = subView.findViewById(R.id.radioAnswer3)
        radioAnswer3.setOnCheckedChangeListener(object:  CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                val colorId = if (checked) R.color.white else R.color.black
                radioAnswer3.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        colorId
                    )
                )
            }
        })
        radioAnswer4 = subView.findViewById(R.id.radioAnswer4)
        radioAnswer4.setOnCheckedChangeListener(object:  CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                val colorId = if (checked) R.color.white else R.color.black
                radioAnswer4.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        colorId
                    )
                )
            }
        })
        radioAnswer5 = subView.findViewById(R.id.radioAnswer5)
        radioAnswer5.setOnCheckedChangeListener(object:  CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                val colorId = if (checked) R.color.white else R.color.black
                radioAnswer5.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        colorId
                    )
                )
            }
        })
        radioAnswer6 = subView.findViewById(R.id.radioAnswer6)
        radioAnswer6.setOnCheckedChangeListener(object:  CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                val colorId = if (checked) R.color.white else R.color.black
                radioAnswer6.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        colorId
                    )
                )
            }
        })

        gridImageAnswers.addHeaderView(subView)
        // Replaces the adapter built in onCreateView. For image questions, showAnswers replaces it
        // again.
        imageAnswerAdapter = ImageAnswerAdapter(context!!, screenWidth,ArrayList<Answer>(), null)
        // Tapping an image in the strip shows it in the zoom view through showExpandedImage.
        answerAdapter = AnswerAdapter(context!!,ArrayList<Answer>(), ArrayList<Answer>(), BitmapCallback{ image ->
            showExpandedImage(image)
            null
        }, true)
        gridImageAnswers.setAdapter(imageAnswerAdapter)
        gridImageAnswersZoom.adapter = answerAdapter
    }
    /**
     * Fresh start: the whole-paper timer runs unless this is time attack, where populateQuestion
     * starts the per-question timer. buildAnswerOrders must come before populateQuestion, because
     * showAnswers reads answerOrders.
     */
    private fun initPaper(){
        lblHeader.text = headerTitle
        btnBack.visibility = GONE

        if (!isTimeAttack) {
            startMinuteTimer(paperData!!.timeGiven)
        }

        buildAnswerOrders()
        populateQuestion()
        imageAnswerAdapter!!.notifyDataSetChanged()
    }
    /**
     * Resuming rebuilds chosenAnswers and bookmarks from the server's paper data. Restored
     * bookmark entries use the current time, and the answer orders are shuffled again, so the
     * display order can differ from the earlier session.
     */
    private fun restorePaper(){
        lblHeader.text = headerTitle
        val todate = DateTime().toString()
        btnBack.visibility = GONE
        for(i in 0 until paperData!!.questions.size){
            val answer = paperData!!.questions[i].chosenAnswer
            if(answer != null){
                chosenAnswers[i] = answer
            }
        }

        if(paperData!!.bookmarkedQuestions.size > 0){
            bookmarks.clear()
            for(i in 0 until paperData!!.bookmarkedQuestions.size){
                val entry:BookmarkEntry = BookmarkEntry()
                entry.bookmarked = true
                entry.index = paperData!!.bookmarkedQuestions.get(i)
                entry.time = todate
                bookmarks.add(entry)
            }
        }

        if (!isTimeAttack) {
            startMinuteTimer(paperData!!.timeGiven)
        }

        buildAnswerOrders()
        populateQuestion()
        imageAnswerAdapter!!.notifyDataSetChanged()
    }

    /**
     * One bookmark state per question index. Every field is nullable, and readers unwrap them with
     * !!.
     */
    class BookmarkEntry(){
        var index: Int? = null
        var bookmarked: Boolean? = null
        var time: String? = null
    }

    /*
     * Show paper complete and take to review
     */
    class ShowPaperCallback(private val paperData: PaperData?) : DoneCallback {
        /**
         * Shows an interstitial, then opens ReviewFragment with the marked paper under
         * "bundle_paperdata", shown with the "Paper" tag.
         */
        override fun onDone(): Void? {
            // Show interstitial
            BaseFragment.companion.activity?.showInterstitial()

            // Create fragment
            val fragment = ReviewFragment()
            val bundle = Bundle()
            bundle.putSerializable("bundle_paperdata", paperData)
            fragment.arguments = bundle
            BaseFragment.companion.activity?.showFragment(fragment, "Paper", true, true)
            return null
        }
    }

    /**
     * Order matters here: paperData, screenWidth and the mode flags are set before bindViews, the
     * dialogs exist before the first question is shown, and the resume flag chooses between
     * restorePaper and initPaper.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_paper,container,false)
        when{
            arguments!!.containsKey("bundle_paperdata") -> {
                paperData = arguments!!.getSerializable("bundle_paperdata") as PaperData
            }
        }

        val displayMetrics = DisplayMetrics()
        val windowManager: WindowManager = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        val resume: Boolean = arguments!!.getBoolean("bundle_paperresume",false)
        if(paperData!!.type == "timeAttack") {
            isTimeAttack = true
            headerTitle = getString(R.string.timeattack)
        }

        // Any mode other than "subject" is treated as revision.
        isRevision = !(paperData!!.mode == "subject")
        if(!isTimeAttack) headerTitle = if(isRevision) getString(R.string.revision) else getString(R.string.assessment)
        customProgressDialog = LoadingDialog(context!!, getString(R.string.msg_plswait))
        // Stays up until showAnswers binds the first question.
        customProgressDialog.show()

        val activity: MainActivity = BaseFragment.companion.activity!!
        paperDialogController = DialogManager(activity)
        // The three callbacks handle submitting after a confirmation, quitting, and jumping to a
        // question index.
        paperDialogController.initReviewDialog(paperData!!, chosenAnswers.size,
            DoneCallback {
                MainActivity.instance!!.showConfirmation(getString(R.string.submitpaper), getString(R.string.msg_submitconfirm),
                    DoneCallback {
                        paperDialogController.dismissReviewDialog()
                        customProgressDialog.updateMessage(getString(R.string.msg_submit))
                        customProgressDialog.show()
                        endPaper(true)
                        null
                    }, getString(R.string.yes), getString(R.string.no))
                null
            },
            DoneCallback {
                confirmQuit()
                null
            },
            IndexCallback {
                navigateToQuestion(it)
                null
            }
        )
        paperDialogController.initResultsDialog()

        context!!.getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)

        imageAnswerAdapter = ImageAnswerAdapter(context!!, screenWidth,ArrayList<Answer>())
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime)

        bindViews(rootView!!,inflater)
        setupFonts()

        when{
            resume -> { restorePaper() }
            else -> { initPaper() }
        }
        return rootView
    }

    /**
     * Runs after onCreateView and again on each return from the background. Past endingAt, the
     * paper ends as submitted in every mode. Otherwise, outside time attack, the countdown
     * restarts from the remaining time; for example, endingAt 10 minutes ahead gives 600000 ms,
     * shown as "10:00". The restart replaces the timer initPaper started, and in revision mode it
     * only hides the label.
     */
    override fun onStart() {
        super.onStart()
        val now = DateTime()
        val expiry = DateTime.parse(paperData!!.endingAt)
        if(now.isAfter(expiry)){
            customProgressDialog.updateMessage(getString(R.string.msg_timeup))
            customProgressDialog.show()
            endPaper(true)
        }
        else if (!isTimeAttack) {
            startCountdown(expiry.millis - now.millis)
        }
    }

    /**
     * Runs on the coroutine from endPaper. It keeps checking until the bookmark queue is empty and
     * then the answer queue, sending the head of each whenever no request for that queue is in
     * flight.
     */
    private suspend fun flushQueues(){
        while(bookmarkedQueue.size > 0){
            if(!isBookmarkSaving && bookmarkedQueue.size > 0) submitNextBookmark(bookmarks.first { it.index == bookmarkedQueue[0] }.time!!)
        }

        while(answerQueue.size > 0){
            if(!isAnswerSaving && answerQueue.size > 0) submitNextAnswer(chosenAnswers[answerQueue[0]]!!.answeredAt)
        }
    }

    /**
     * The paper timer is stopped while paused and restarted from endingAt in onStart; time attack
     * timers keep running until the screen is destroyed.
     */
    override fun onPause() {
        super.onPause()

        if (!isTimeAttack) {
            countDownTimer?.cancel()
        }
    }

    /**
     * The timer is cancelled so that onFinish cannot move to a question or end the paper after the
     * view is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }
}
