/*
 * Shows a finished paper one question at a time for review, with the user's answers marked against
 * the correct ones, an optional explanation, and images that can be zoomed to full screen.
 * onCreateView reads the PaperData argument, caches the screen width, shows a loading dialog,
 * prepares the navigator dialog, binds views and calls refreshScreen. The back and next buttons
 * and the navigator's index callback all move currentQuestion and then call showQuestion.
 * showQuestion fills the header and question body and starts Glide loads that resize each image to
 * the screen width, then hands over to populateAnswers. populateAnswers either fills six fixed
 * text rows or builds a fresh grid adapter for image answers, and closes the loading dialog.
 * Tapping an image calls zoomImage, which animates a copy from the tapped view's bounds to the
 * container's bounds and sets up a close button and a back-press callback that undo it.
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
import android.transition.Fade
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.adapter.ImageAnswerAdapter
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.dialog.DialogManager
import com.elvenia.revise.dialog3.LoadingDialog
import com.elvenia.revise.model.ChosenAnswer
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.Question
import com.elvenia.revise.model.Answer
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.support.PasswordValidator
import com.ortiz.touchview.TouchImageView

import `in`.srain.cube.views.GridViewWithHeaderAndFooter

import java.util.ArrayList

/**
 * Holds the scrolling question page (header views, six text answer rows and the image grid), the
 * zoom overlay, and the data fields paperData and currentQuestion that every display method reads.
 * Views are bound once and reused for every question, so each display method overwrites whatever
 * the previous question left behind.
 */
class ReviewFragment : BaseFragment() {
    /**
     * Root layout whose global visible rectangle is the end size and position of every zoom
     * animation in zoomImage.
     */
    private lateinit var container: LinearLayout
    //HEADER
    private lateinit var headerText: TextView
    private lateinit var subHeaderText: TextView
    private lateinit var questionNumberText: TextView
    /**
     * Its selected state shows whether currentQuestion is in paperData.bookmarkedQuestions;
     * showQuestion and populateAnswers both set it for each question.
     */
    private lateinit var bookmarkButton: ImageButton
    //MIDDLE
    private lateinit var answersGrid: GridViewWithHeaderAndFooter
    private lateinit var instructionText: TextView
    private lateinit var instructionImage: ImageView
    private lateinit var questionText: TextView
    private lateinit var questionImage: ImageView
    private lateinit var answersLayout: LinearLayout
    /**
     * The six answer rows are addressed by index 0 to 5 in setAnswerText, highlightAnswer,
     * markCorrectAnswer, disableAnswer and hideAnswer; text answers past the sixth are not shown.
     */
    private lateinit var answer1Layout: RelativeLayout
    private lateinit var answer2Layout: RelativeLayout
    private lateinit var answer3Layout: RelativeLayout
    private lateinit var answer4Layout: RelativeLayout
    private lateinit var answer5Layout: RelativeLayout
    private lateinit var answer6Layout: RelativeLayout
    private lateinit var answer1Text: TextView
    private lateinit var answer1Status: TextView
    private lateinit var answer2Text: TextView
    private lateinit var answer2Status: TextView
    private lateinit var answer3Text: TextView
    private lateinit var answer3Status: TextView
    private lateinit var answer4Text: TextView
    private lateinit var answer4Status: TextView
    private lateinit var answer5Text: TextView
    private lateinit var answer5Status: TextView
    private lateinit var answer6Text: TextView
    private lateinit var answer6Status: TextView
    private lateinit var explanationLayout: LinearLayout
    private lateinit var explanationText: TextView
    private lateinit var explanationImage: ImageView
    //FOOTER
    private lateinit var backButton: ImageButton
    private lateinit var nextButton: ImageButton
    //ZOOM VIEW
    private lateinit var zoomViewLayout: RelativeLayout
    private lateinit var zoomHeaderLayout: LinearLayout
    private lateinit var closeZoomButton: ImageView
    /**
     * Pinch-zoomable image shown inside zoomViewLayout; zoomImage moves and scales it through its
     * X, Y and scale properties, and hideZoomView resets its zoom.
     */
    private lateinit var expandedImage: TouchImageView
    /**
     * The view that was tapped to open the zoom; it is made transparent while the zoom is open and
     * set back to opaque on every close path, so it is always set before those paths can run.
     */
    private var zoomSourceView: View? = null
    /**
     * The zoom-in or zoom-out animation that is currently running, kept so that a new zoom or a
     * close tap can cancel it; it is set to null once an animation ends or is cancelled.
     */
    private var zoomAnimator: Animator? = null
    /**
     * Duration in milliseconds shared by the zoom animations and the overlay fades, so the image
     * and its backdrop move together.
     */
    private var zoomDuration = 300
    /**
     * Zoom level seen at the previous move event; onMove compares it with the current level to
     * decide whether to hide or show the zoom header.
     */
    var zoomLevel = 1.0f
    //NAVIGATOR
    private lateinit var navigationButton: ImageView
    //DATA
    private var pageTitle: String = "Revision"
    /**
     * Zero-based index into paperData.questions; it is also the value looked up in
     * bookmarkedQuestions, so bookmarks are kept by question position.
     */
    private var currentQuestion: Int = 0
    /**
     * Replaced by a new ImageAnswerAdapter for every image-answer question; the Glide callbacks
     * call notifyDataSetChanged on whichever instance is current, so the grid lays out its header
     * again once an image has been resized.
     */
    private var answerAdapter: ImageAnswerAdapter? = null
    /**
     * Display width in pixels, taken in onCreateView before bindViews; the first adapter and every
     * resized image use it.
     */
    private var screenWidth = 0
    private var answerList = ArrayList<Answer>()
    /**
     * Comes from the fragment arguments; almost every method dereferences it with !!, so the
     * fragment needs a "bundle_paperdata" argument to work at all.
     */
    private var paperData: PaperData? = null
    /**
     * Shown from onCreateView and dismissed by the first populateAnswers call that finds it
     * showing, which is the display of the first question.
     */
    private lateinit var progressDialog: LoadingDialog
    /**
     * Built in onCreateView before bindViews; the navigation button and refreshScreen both show
     * its navigator dialog, so it has to exist before either can run.
     */
    private lateinit var paperDialogController : DialogManager


    /**
     * Looks up every view once, wires the back, next and navigator buttons and the image taps,
     * then inflates the question header and explanation footer into the grid. The header and
     * footer are added before the first adapter is assigned, and that adapter is built with
     * screenWidth, so screenWidth must already be set.
     */
    private fun bindViews(view: View, inflater: LayoutInflater) {
        container = view.findViewById<View>(R.id.container) as LinearLayout
        headerText = view.findViewById(R.id.lblHeader) as TextView
        subHeaderText = view.findViewById(R.id.lblSubHeader) as TextView
        questionNumberText = view.findViewById(R.id.lblQnNo) as TextView
        bookmarkButton = view.findViewById(R.id.btnBookmark) as ImageButton
        answersGrid = view.findViewById(R.id.gridImageAnswers) as GridViewWithHeaderAndFooter
        backButton = view.findViewById<View>(R.id.btnBack) as ImageButton
        backButton.setOnClickListener{
            showPreviousQuestion()
        }
        nextButton = view.findViewById<View>(R.id.btnNext) as ImageButton
        nextButton.setOnClickListener{
            showNextQuestion()
        }

        zoomHeaderLayout = view.findViewById(R.id.layoutZoomHeader)
        zoomViewLayout = view.findViewById(R.id.layoutZoomView)
        closeZoomButton = view.findViewById(R.id.btnCloseZoom)
        expandedImage = view.findViewById(R.id.expandedImageView)

        navigationButton = view.findViewById(R.id.btnNavigation)
        navigationButton.setOnClickListener{
            // Reopens the navigator dialog built in onCreateView; picking a question there comes
            // back through its index callback to setQuestionIndex.
            paperDialogController.showNavigatorDialog(paperData!!, null, null, null)
        }


        // Inflated without a parent because the grid takes it over as its header; the views found
        // in it are reused for every question.
        val headerView = layoutInflater.inflate(R.layout.subfragment_review_question_info, null) as View
        instructionText = headerView.findViewById(R.id.lblInstruction) as TextView
        instructionImage = headerView.findViewById(R.id.imageInstruction) as ImageView
        instructionImage.setOnClickListener{
            // Zoom is offered only when the current question has an instruction image; the bitmap
            // is read from whatever drawable the view holds, and if none can be read the tap does
            // nothing.
            if(paperData!!.questions[currentQuestion].instructionImage != null)
            {
                val bitmap = PasswordValidator.getBitmapFromImageView(instructionImage)
                if (bitmap != null) {
                    zoomImage(instructionImage, bitmap)
                }
            }
        }
        questionText = headerView.findViewById(R.id.lblQuestion) as TextView
        questionImage = headerView.findViewById(R.id.imageQuestion) as ImageView
        questionImage.setOnClickListener{
            // Same rule as the instruction image: the question must have an image and the view
            // must yield a bitmap before zoomImage is called.
            if(paperData!!.questions[currentQuestion].questionImage != null)
            {
                val bitmap = PasswordValidator.getBitmapFromImageView(questionImage)
                if (bitmap != null) {
                    zoomImage(questionImage, bitmap)
                }
            }
        }
        answersLayout = headerView.findViewById(R.id.layoutAnswers) as LinearLayout
        answer1Layout = headerView.findViewById(R.id.layoutAnswer1) as RelativeLayout
        answer1Text = headerView.findViewById(R.id.lblAnswer1) as TextView
        answer1Status = headerView.findViewById(R.id.lblAnswer1Status) as TextView
        answer2Layout = headerView.findViewById(R.id.layoutAnswer2) as RelativeLayout
        answer2Text = headerView.findViewById(R.id.lblAnswer2) as TextView
        answer2Status = headerView.findViewById(R.id.lblAnswer2Status) as TextView
        answer3Layout = headerView.findViewById(R.id.layoutAnswer3) as RelativeLayout
        answer3Text = headerView.findViewById(R.id.lblAnswer3) as TextView
        answer3Status = headerView.findViewById(R.id.lblAnswer3Status) as TextView
        answer4Layout = headerView.findViewById(R.id.layoutAnswer4) as RelativeLayout
        answer4Text = headerView.findViewById(R.id.lblAnswer4) as TextView
        answer4Status = headerView.findViewById(R.id.lblAnswer4Status) as TextView
        answer5Layout = headerView.findViewById(R.id.layoutAnswer5) as RelativeLayout
        answer5Text = headerView.findViewById(R.id.lblAnswer5) as TextView
        answer5Status = headerView.findViewById(R.id.lblAnswer5Status) as TextView
        answer6Layout = headerView.findViewById(R.id.layoutAnswer6) as RelativeLayout
        answer6Text = headerView.findViewById(R.id.lblAnswer6) as TextView
        answer6Status = headerView.findViewById(R.id.lblAnswer6Status) as TextView

        answersGrid.addHeaderView(headerView)

        val footerView = layoutInflater.inflate(
            R.layout.subfragment_review_question_explanation,
            null
        ) as View

        explanationLayout = footerView.findViewById(R.id.layoutExplanation) as LinearLayout
        explanationText = footerView.findViewById(R.id.lblExplanation) as TextView
        explanationImage = footerView.findViewById(R.id.imageExplanation) as ImageView
        answersGrid.addFooterView(footerView)
        // Starts with an empty item list, so until an image-answer question swaps in its own
        // adapter the grid shows only the header and footer.
        answerAdapter = ImageAnswerAdapter(context!!, screenWidth, ArrayList(), null, answerList, true)
        answersGrid.adapter = answerAdapter
    }

    /**
     * First display after onCreateView: sets the title, hides the back button because
     * currentQuestion is still 0, draws the first question and opens the navigator dialog so the
     * review starts there.
     */
    private fun refreshScreen() {
        headerText.text = pageTitle
        backButton.visibility = View.GONE
        showQuestion()
        answerAdapter!!.notifyDataSetChanged()
        paperDialogController.showNavigatorDialog(paperData!!, null, null, null)
    }

    /**
     * Lays out the answers for the current question in one of two ways, chosen by the type of the
     * first correct answer, so correctAnswers must not be empty. Text answers go into the six
     * fixed rows in a fixed order; any other type is shown as tiles in the grid through a new
     * adapter. Chosen and listed answers are matched by content throughout. Both paths end by
     * setting the bookmark state and closing the loading dialog if it is still up.
     */
    private fun populateAnswers(correctAnswers: ArrayList<Answer>, wrongAnswers: ArrayList<Answer>, chosenAnswer: ChosenAnswer?)
    {
        //MARK CORRECT ANSWERS
        val correctCopy  = ArrayList<Answer>()
        correctCopy.addAll(correctAnswers)
        val unchosenWrongAnswers  = ArrayList<Answer>()
        val chosenCorrectAnswers = ArrayList<Answer>()
        val chosenWrongAnswers = ArrayList<Answer>()


        // Only "string" answers are drawn as text rows, and the grid is emptied for them further
        // down; every other type takes the grid path.
        if(correctAnswers[0].type == "string")
        {
            if(chosenAnswer != null)
            {
                // Sorts each chosen answer: if its content equals that of some correct answer it
                // counts as chosen correct and that correct answer is taken out of correctCopy;
                // otherwise it counts as chosen wrong, even when no wrong answer has that content.
                // When several correct answers share the content, the last one found is used.
                if(chosenAnswer.answers.size > 0)
                {
                    for(a in 0 ..(chosenAnswer.answers.size-1))
                    {
                        var chosenIndex = -1
                        for(c in 0 .. (correctAnswers.size - 1))
                        {
                            if(correctAnswers[c].content == chosenAnswer.answers[a].content)
                            {
                                chosenIndex = c
                            }
                        }
                        if(chosenIndex > -1)
                        {
                            chosenCorrectAnswers.add(chosenAnswer.answers[a])
                            // the copy shrinks with every removal, so remove by element rather than by index
                            correctCopy.remove(correctAnswers[chosenIndex])
                        }else{
                            chosenWrongAnswers.add(chosenAnswer.answers[a])
                        }
                    }
                }

                // Keeps the wrong answers whose content matches no chosen answer. With an empty
                // chosen list the inner range 0..-1 is empty, so every wrong answer is kept.
                for(c in 0 .. (wrongAnswers.size - 1))
                {
                    var isDifferent = true
                    for(a in 0 ..(chosenAnswer.answers.size-1))
                    {
                        if((chosenAnswer.answers[a].content == wrongAnswers[c].content))
                            isDifferent = false
                    }
                    if(isDifferent)
                    {
                        unchosenWrongAnswers.add(wrongAnswers[c])
                    }
                }
            }else{
                // Nothing was chosen, so correctCopy keeps every correct answer and every wrong
                // answer is shown disabled.
                unchosenWrongAnswers.addAll(wrongAnswers)
            }
            // Rows are filled in four consecutive groups: correct answers not chosen, chosen
            // correct, chosen wrong, unchosen wrong; rows past the last group are hidden. With
            // correct [A, B], wrong [C, D, E] and chosen [B, D], correctCopy is [A], chosen
            // correct [B], chosen wrong [D] and unchosen wrong [C, E], so rows 0 to 4 show A
            // marked correct, B highlighted green, D highlighted red, C and E disabled, and row 5
            // is hidden.
            for(q in 0 .. 5)
            {
                // Each branch subtracts the sizes of the groups before it to index into its own
                // list; in the example, row 3 reads unchosen wrong at 3 - (1 + 1 + 1) = 0, which
                // is C.
                if(q < correctCopy.size)
                {
                    setAnswerText(q, correctCopy[q].content)
                    markCorrectAnswer(q)
                }else if(q < (correctCopy.size + chosenCorrectAnswers.size)){
                    setAnswerText(q, chosenCorrectAnswers[q - correctCopy.size].content)
                    highlightAnswer(q, true)
                }else if(q < (correctCopy.size + chosenCorrectAnswers.size + chosenWrongAnswers.size)){
                    setAnswerText(q, chosenWrongAnswers[q - (correctCopy.size + chosenCorrectAnswers.size)].content)
                    highlightAnswer(q, false)
                }else if(q < (correctCopy.size + chosenCorrectAnswers.size + chosenWrongAnswers.size + unchosenWrongAnswers.size)){
                    setAnswerText(q, unchosenWrongAnswers[q - (correctCopy.size + chosenCorrectAnswers.size + chosenWrongAnswers.size)].content)
                    disableAnswer(q)
                }else{
                    hideAnswer(q)
                }
            }
            // The grid is emptied, so an earlier image question's answers are not shown below.
            answerAdapter!!.answers.clear()
            answerAdapter!!.notifyDataSetChanged()
        }else{
            // Image answers: all six text rows are hidden and the answers are shown in the grid
            // instead.
            for(q in 0 .. 5)
            {
                hideAnswer(q)
            }
            // These two lists start full and shrink as chosen answers are matched by content,
            // leaving only unpicked wrong and, despite its name here, unpicked correct answers
            // respectively.
            unchosenWrongAnswers.addAll(wrongAnswers)
            chosenCorrectAnswers.addAll(correctAnswers)
            if(chosenAnswer != null)
            {
                if(chosenAnswer.answers.size > 0)
                {
                    for(a in 0 .. (chosenAnswer.answers.size - 1))
                    {
                        for(w in 0 .. (wrongAnswers.size - 1))
                        {
                            // A chosen answer only needs matching content; the list entry that is
                            // removed is the listed answer itself, not the chosen one.
                            if((chosenAnswer.answers[a].content == wrongAnswers[w].content) && unchosenWrongAnswers.contains(wrongAnswers[w]))
                            {
                                unchosenWrongAnswers.remove(wrongAnswers[w])
                            }
                        }
                        for(c in 0 .. (correctAnswers.size - 1))
                        {
                            if((chosenAnswer.answers[a].content == correctAnswers[c].content) && chosenCorrectAnswers.contains(correctAnswers[c]))
                            {
                                chosenCorrectAnswers.remove(correctAnswers[c])
                            }
                        }
                    }
                }
            }
            // Grid order is the correct answers not chosen, then every chosen answer as stored,
            // then the unchosen wrong ones. With correct [A, B], wrong [C, D] and chosen [B, C],
            // the unpicked-correct list shrinks to [A] and unchosen wrong to [D], so the grid
            // shows [A, B, C, D].
            var mergedAnswers = ArrayList<Answer>()
            mergedAnswers.addAll(chosenCorrectAnswers)
            if(chosenAnswer != null)
            {
                mergedAnswers.addAll(chosenAnswer.answers)
            }
            mergedAnswers.addAll(unchosenWrongAnswers)
            // A new adapter is built for each image question, given the chosen answers (or null
            // when nothing was chosen) and the full correct list, and the grid is switched over to
            // it.
            if(chosenAnswer != null)
            {
                answerAdapter = ImageAnswerAdapter(context!!, screenWidth, mergedAnswers, chosenAnswer.answers, correctAnswers, true)
            }else {
                answerAdapter = ImageAnswerAdapter(context!!, screenWidth, mergedAnswers, null, correctAnswers, true)
            }

            // The header grid measures a row by its column count, which stays -1 until the grid's
            // first measure; a review that opens on an image question is measured here first.
            if (answersGrid.numColumns < 0) answersGrid.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), 0)
            answersGrid.adapter = answerAdapter
            // A tapped tile zooms the bitmap in its imageAnswer view, and the tile itself becomes
            // the zoom source, so the whole tile fades out while the zoom is open.
            answersGrid.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    adapterView: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    val imageView = view.findViewById<ImageView>(R.id.imageAnswer)
                    val bitmap = PasswordValidator.getBitmapFromImageView(imageView)
                    if (bitmap != null) {
                        zoomImage(view, bitmap)
                    }
                }
            })
            answerAdapter!!.notifyDataSetChanged()
        }
        bookmarkButton.setSelected(paperData!!.bookmarkedQuestions.contains(currentQuestion))

        // Only the first question's display finds the dialog from onCreateView still showing;
        // later calls skip the dismissal.
        if(progressDialog.isShowing())
        {
            progressDialog.dismiss()
        }
    }
    /**
     * Draws everything for currentQuestion apart from the answers, then calls populateAnswers. The
     * three Glide loads are asynchronous, so their resizing and adapter refreshes happen after
     * populateAnswers has already returned.
     */
    private fun showQuestion(){
        var questionNo = (currentQuestion + 1).toString()
        var questionCount = paperData!!.questions.size.toString()
        // Both numbers are padded to two digits when below 10: question 3 of 12 shows "03/12" and
        // question 3 of 7 shows "03/07"; values of three digits are left as they are.
        if(currentQuestion+1 < 10)
        {
            questionNo = "0" + questionNo
        }
        if(paperData!!.questions.size < 10)
        {
            questionCount = "0" + questionCount
        }
        questionNumberText.text = questionNo + "/" + questionCount
        val question = paperData!!.questions[currentQuestion] as Question



        updateSubHeader(question)

        bookmarkButton.setSelected(paperData!!.bookmarkedQuestions.contains(currentQuestion))

        // Every text field is overwritten, with an empty string when the question has none,
        // because the views still hold the previous question's content.
        if (question.instructionText.length > 0) {
            instructionText.text = question.instructionText
        } else {
            instructionText.text = ""
        }
        if (question.instructionImage != null) {
            // If loading fails, Glide shows the loading_image drawable instead; disk caching is
            // left to Glide's automatic strategy.
            val options = RequestOptions()
                .error(R.drawable.loading_image)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            instructionImage.visibility = View.VISIBLE
            Glide.with(context!!)
                .load(question.instructionImage)
                .apply(options)
                .listener(object : RequestListener<Drawable> {
                    // Returning false in both callbacks leaves Glide to put the result into the
                    // target itself; the listener only adds the resizing.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        drawable: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        instructionImage.measure(0, 0)

                        var params =
                            instructionImage.layoutParams

                        if (drawable != null) {
                            val height: Double =
                                drawable.getIntrinsicHeight().toDouble()
                            val width: Double =
                                drawable.getIntrinsicWidth().toDouble()
                            // The height makes the image fill the screen width at its own aspect
                            // ratio: an image 800 wide and 400 high on a screen 1080 pixels wide
                            // gets 1080 × 400 / 800 = 540 pixels.
                            params.height =
                                (getScreenWidth() * (height / width)).toInt()
                            instructionImage.layoutParams = params
                        }
                        // The image sits in the grid's header, so the adapter is notified to make
                        // the grid lay the header out again at its new height.
                        if (answerAdapter != null) {
                            answerAdapter!!.notifyDataSetChanged()
                        }
                        return false
                    }
                })
                .into(instructionImage)
        } else {
            instructionImage.visibility = View.GONE
        }
        if (question.questionBody.length > 0) {
            questionText.text = question.questionBody
        } else {
            questionText.text = ""
        }
        if (question.questionImage != null) {
            val options = RequestOptions()
                .error(R.drawable.loading_image)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            questionImage.visibility = View.VISIBLE
            // Same error fallback, caching and width-based sizing as the instruction image,
            // applied to the question image.
            Glide.with(layoutInflater.context)
                .load(question.questionImage)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        drawable: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        questionImage.measure(0, 0)

                        var params =
                            questionImage.layoutParams

                        if (drawable != null) {
                            val height: Double =
                                drawable.getIntrinsicHeight().toDouble()
                            val width: Double =
                                drawable.getIntrinsicWidth().toDouble()
                            params.height =
                                (getScreenWidth() * (height / width)).toInt()
                            questionImage.layoutParams = params
                        }
                        if (answerAdapter != null) {
                            answerAdapter!!.notifyDataSetChanged()
                        }
                        return false
                    }
                })
                .apply(options)
                .into(questionImage)
        } else {
            questionImage.visibility = View.GONE
        }
        if(question.explanation != null)
        {
            // The explanation text is set whether or not the explanation is an image; when there
            // is no explanation, both are cleared below.
            explanationText.text = "Explanation:\n" + question.explanation?.content

            // Any explanation type other than "string" is loaded from its url into the footer
            // image and sized to the screen width like the other images, while its content stays
            // as text above it.
            if(question.explanation?.type != "string") {

                val options = RequestOptions()
                    .error(R.drawable.loading_image)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                explanationImage.visibility = View.VISIBLE
                Glide.with(layoutInflater.context)
                    .load(question.explanation?.url)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?, isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                            drawable: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            explanationImage.measure(0, 0)

                            var params =
                                explanationImage.layoutParams

                            if (drawable != null) {
                                val height: Double =
                                    drawable.getIntrinsicHeight().toDouble()
                                val width: Double =
                                    drawable.getIntrinsicWidth().toDouble()
                                params.height =
                                    (getScreenWidth() * (height / width)).toInt()
                                explanationImage.layoutParams = params
                            }
                            if (answerAdapter != null) {
                                answerAdapter!!.notifyDataSetChanged()
                            }
                            return false
                        }
                    })
                    .apply(options)
                    .into(explanationImage)
            } else {
                explanationImage.visibility = View.GONE

            }
        } else {
            explanationText.text = ""
            explanationImage.visibility = View.GONE
        }
        // Called last, so the answers are laid out after the header views already hold the new
        // question's text.
        populateAnswers(question.correctAnswers, question.wrongAnswers, question.chosenAnswer)
        }
    /**
     * Writes the text and makes the row visible but leaves its colours alone, so populateAnswers
     * always follows it with markCorrectAnswer, highlightAnswer or disableAnswer. Indices outside
     * 0..5 match no branch and do nothing.
     */
    private fun setAnswerText(answerNumber: Int, answerText: String){
        when(answerNumber)
        {
            0 -> {
                answer1Text.text = answerText
                answer1Layout.visibility = View.VISIBLE
            }
            1 -> {
                answer2Text.text = answerText
                answer2Layout.visibility = View.VISIBLE
            }
            2 -> {
                answer3Text.text = answerText
                answer3Layout.visibility = View.VISIBLE
            }
            3 -> {
                answer4Text.text = answerText
                answer4Layout.visibility = View.VISIBLE
            }
            4 -> {
                answer5Text.text = answerText
                answer5Layout.visibility = View.VISIBLE
            }
            5 -> {
                answer6Text.text = answerText
                answer6Layout.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Marks a row as the user's own choice: a chosen correct answer gets the green panel and white
     * text, a chosen wrong one the red outlined panel and red text, and in both cases the status
     * line shows the your-answer string in the same colour. An index outside 0..5 returns without
     * changing anything.
     */
    private fun highlightAnswer(answerNumber: Int, correct: Boolean){
        var answerText: TextView
        var answerStatus: TextView
        var answerLayout: RelativeLayout
        when(answerNumber)
        {
            0 -> {
                answerText = answer1Text
                answerStatus = answer1Status
                answerLayout = answer1Layout}
            1 -> {
                answerText = answer2Text
                answerStatus = answer2Status
                answerLayout = answer2Layout}
            2 -> {
                answerText = answer3Text
                answerStatus = answer3Status
                answerLayout = answer3Layout
            }
            3 -> {
                answerText = answer4Text
                answerStatus = answer4Status
                answerLayout = answer4Layout
            }
            4 -> {
                answerText = answer5Text
                answerStatus = answer5Status
                answerLayout = answer5Layout
            }
            5 -> {
                answerText = answer6Text
                answerStatus = answer6Status
                answerLayout = answer6Layout
            }else -> return
        }
        // Holds the same colour as the answer text, so the status line matches it.
        var color = 0
        if(correct)
        {
            answerLayout.setBackgroundResource(R.drawable.panel_lightgreen_corner)
            answerText.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.white
                )
            )
            color = ContextCompat.getColor(context!!, R.color.white)
        }else{
            answerLayout.setBackgroundResource(R.drawable.panel_red_corner_outline)
            answerText.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.red
                )
            )
            color = ContextCompat.getColor(context!!, R.color.red)
        }
        answerStatus.setTextColor(color)
        answerStatus.text = getString(R.string.txt_your_answer)
    }
    /**
     * Styles a correct answer the user did not choose: green panel, white text and status, and the
     * correct-answer string. Background, both colours and the status text are all set, so nothing
     * from the row's styling for an earlier question survives.
     */
    private fun markCorrectAnswer(answerNumber: Int){
        var answerText: TextView
        var answerStatus: TextView
        var answerLayout: RelativeLayout
        when(answerNumber)
        {
            0 -> {
                answerText = answer1Text
                answerStatus = answer1Status
                answerLayout = answer1Layout
            }
            1 -> {
                answerText = answer2Text
                answerStatus = answer2Status
                answerLayout = answer2Layout
            }
            2 -> {
                answerText = answer3Text
                answerStatus = answer3Status
                answerLayout = answer3Layout
            }
            3 -> {
                answerText = answer4Text
                answerStatus = answer4Status
                answerLayout = answer4Layout
            }
            4 -> {
                answerText = answer5Text
                answerStatus = answer5Status
                answerLayout = answer5Layout
            }
            5 -> {
                answerText = answer6Text
                answerStatus = answer6Status
                answerLayout = answer6Layout
            }
            else -> return
        }
        answerLayout.setBackgroundResource(R.drawable.panel_lightgreen_corner)
        answerStatus.text = getString(R.string.txt_correct_answer)
        answerText.setTextColor(
            ContextCompat.getColor(
                context!!,
                R.color.white
            )
        )
        answerStatus.setTextColor(
            ContextCompat.getColor(
                context!!,
                R.color.white
            )
        )
    }
    /**
     * Loads four font files from the app's assets and applies them by role: bold for the counter
     * and explanation, semi-bold for the sub-header, regular for the question and every answer
     * row, italic for the instruction. It must run after bindViews because it writes to the bound
     * views.
     */
    private fun applyTypefaces() {
        val tfBold =
            Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
        questionNumberText.typeface = tfBold
        explanationText.typeface = tfBold
        val tfSemiBold =
            Typeface.createFromAsset(context!!.assets, "Montserrat-SemiBold.otf")
        subHeaderText.typeface = tfSemiBold
        val tfRegular =
            Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")

        questionText.typeface = tfRegular
        answer1Text.typeface = tfRegular
        answer2Text.typeface = tfRegular
        answer3Text.typeface = tfRegular
        answer4Text.typeface = tfRegular
        answer5Text.typeface = tfRegular
        answer6Text.typeface = tfRegular
        answer1Status.typeface = tfRegular
        answer2Status.typeface = tfRegular
        answer3Status.typeface = tfRegular
        answer4Status.typeface = tfRegular
        answer5Status.typeface = tfRegular
        answer6Status.typeface = tfRegular
        val tfItalic =
            Typeface.createFromAsset(context!!.assets, "Montserrat-Italic.otf")
        instructionText.typeface = tfItalic
    }
    /**
     * Hides a row with GONE so it takes no space; indices outside 0..5 are ignored.
     */
    private fun hideAnswer(answerNumber: Int)
    {
        when(answerNumber)
        {
            0 -> {
                answer1Layout.visibility = View.GONE
            }
            1 -> {
                answer2Layout.visibility = View.GONE
            }
            2 -> {
                answer3Layout.visibility = View.GONE
            }
            3 -> {
                answer4Layout.visibility = View.GONE
            }
            4 -> {
                answer5Layout.visibility = View.GONE
            }
            5 -> {
                answer6Layout.visibility = View.GONE
            }
        }
    }
    /**
     * Styles a wrong answer the user did not choose: grey disabled panel, black text and an empty
     * status line. Indices outside 0..5 are ignored.
     */
    private fun disableAnswer(answerNumber: Int)
    {
        when(answerNumber)
        {
            0 -> {
                answer1Layout.setBackgroundResource(R.drawable.panel_corner_disabled)
                answer1Text.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer1Status.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer1Status.text = ""
            }
            1 -> {
                answer2Layout.setBackgroundResource(R.drawable.panel_corner_disabled)
                answer2Text.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer2Status.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer2Status.text = ""
            }
            2 -> {
                answer3Layout.setBackgroundResource(R.drawable.panel_corner_disabled)
                answer3Text.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer3Status.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer3Status.text = ""
            }
            3 -> {
                answer4Layout.setBackgroundResource(R.drawable.panel_corner_disabled)
                answer4Text.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer4Status.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer4Status.text = ""
            }
            4 -> {
                answer5Layout.setBackgroundResource(R.drawable.panel_corner_disabled)
                answer5Text.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer5Status.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer5Status.text = ""
            }
            5 -> {
                answer6Layout.setBackgroundResource(R.drawable.panel_corner_disabled)
                answer6Text.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer6Status.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.black
                    )
                )
                answer6Status.text = ""
            }
        }
    }
    /**
     * Grows a copy of the tapped image from the tapped view's on-screen rectangle to the
     * container's rectangle. The start rectangle is widened or made taller to the container's
     * aspect ratio, so one uniform scale around the top-left corner maps it onto the container
     * while X and Y move that corner. It also installs the tap, pinch and close handlers for this
     * zoom; the close handler reuses this call's start bounds and scale to play the animation
     * backwards.
     */
    private fun zoomImage(thumbView: View, bitmap: Bitmap, imageNumber: Int = -1) {
        zoomSourceView = thumbView
        // A zoom that is still running is cancelled so two animator sets never drive expandedImage
        // at the same time.
        zoomAnimator?.cancel()

        expandedImage.setImageBitmap(bitmap)

        val startBoundsInt = Rect()
        val finalBoundsInt = Rect()
        val globalOffset = Point()
        // Both rectangles are shifted by the container's global offset, so they are measured from
        // the container's top-left corner.
        zoomSourceView!!.getGlobalVisibleRect(startBoundsInt)
        container.getGlobalVisibleRect(finalBoundsInt, globalOffset)
        startBoundsInt.offset(-globalOffset.x, -globalOffset.y)
        finalBoundsInt.offset(-globalOffset.x, -globalOffset.y)
        val startBounds = RectF(startBoundsInt)
        val finalBounds = RectF(finalBoundsInt)
        var startScale: Float
        // When the container is relatively wider than the thumbnail, the scale comes from the
        // heights and the start rectangle is widened; otherwise it comes from the widths and the
        // rectangle is made taller. For a 300 × 300 thumbnail and a 1080 × 1800 container, 0.6 is
        // not greater than 1, so startScale is 300 / 1080 ≈ 0.278, startHeight is 0.278 × 1800 =
        // 500, and top and bottom each move out by 100, giving a 300 × 500 start with the
        // container's shape.
        if (finalBounds.width() / finalBounds.height() >
            startBounds.width() / startBounds.height()
        ) {
            startScale = startBounds.height() / finalBounds.height()
            val startWidth: Float = startScale * finalBounds.width()
            val deltaWidth: Float = (startWidth - startBounds.width()) / 2
            startBounds.left -= deltaWidth.toInt()
            startBounds.right += deltaWidth.toInt()
        } else {
            startScale = startBounds.width() / finalBounds.width()
            val startHeight: Float = startScale * finalBounds.height()
            val deltaHeight = (startHeight - startBounds.height()) / 2
            startBounds.top -= deltaHeight.toInt()
            startBounds.bottom += deltaHeight.toInt()
        }
        // The thumbnail is hidden so only the moving copy is seen; every close path sets it back
        // to 1.
        zoomSourceView!!.alpha = 0f
        showZoomView()
        // Pivot at the top-left corner, so scaling leaves that corner exactly at the X and Y being
        // animated.
        expandedImage.setPivotX(0f)
        expandedImage.setPivotY(0f)
        val set = AnimatorSet()
        set
            .play(
                ObjectAnimator.ofFloat(
                    expandedImage,
                    View.X,
                    startBounds.left, finalBounds.left
                )
            )
            .with(
                ObjectAnimator.ofFloat(
                    expandedImage,
                    View.Y,
                    startBounds.top, finalBounds.top
                )
            )
            .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, startScale, 1f))
            .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScale, 1f))
        set.duration = zoomDuration.toLong()
        set.interpolator = DecelerateInterpolator()
        // Whether the zoom-in finishes or is cancelled, MainActivity.instance, when present, gets
        // a back-press callback that restores the thumbnail and fades the overlay out without
        // playing the reverse animation.
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                val activity = MainActivity.instance
                if (activity != null) {
                    activity.setBackPressCallback(object : DoneCallback {
                         override fun onDone(): Void? {
                            zoomSourceView!!.alpha = 1f
                            zoomAnimator = null
                            hideZoomView()
                            return null
                        }
                    })
                }
                zoomAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                val activity = MainActivity.instance
                if (activity != null) {
                    activity.setBackPressCallback(object : DoneCallback{
                        override fun onDone(): Void? {
                            zoomSourceView!!.alpha = 1f
                            zoomAnimator = null
                            hideZoomView()
                            return null
                        }
                    })
                }
                zoomAnimator = null
            }
        })
        set.start()
        zoomAnimator = set
        // A tap on the enlarged image toggles the header that holds the close button.
        expandedImage.setOnClickListener(View.OnClickListener {
            setZoomHeaderVisible(zoomHeaderLayout.visibility != View.VISIBLE)
        })
        zoomLevel = expandedImage.currentZoom
        // zoomDiff is the previous level minus the current one, measured between move events:
        // going from 1.0 to 1.1 gives -0.1, below -0.04, so the header hides; going from 1.1 to
        // 1.0 gives 0.1, above 0.03, so it shows again. Smaller changes leave it as it is.
        expandedImage.setOnTouchImageViewListener(object : TouchImageView.OnTouchImageViewListener {
            override fun onMove() {
                val zoomDiff = zoomLevel - expandedImage.currentZoom
                if (zoomDiff < -0.04) {
                    // zoomed in: hide the header
                    setZoomHeaderVisible(false)
                } else if (zoomDiff > 0.03) {
                    // zoomed out: show the header
                    setZoomHeaderVisible(true)
                }
                zoomLevel = expandedImage.currentZoom
            }
        })
        // Cancels any running zoom and animates back to this call's start bounds and scale; only
        // when that ends or is cancelled is the thumbnail made opaque again and the overlay faded
        // out. Each zoomImage call installs a new listener, so the bounds always belong to the
        // latest zoom.
        closeZoomButton.setOnClickListener(View.OnClickListener {
            if (zoomAnimator != null) {
                zoomAnimator!!.cancel()
            }
            val set = AnimatorSet()
            set
                .play(ObjectAnimator.ofFloat(expandedImage, View.X, startBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImage, View.Y, startBounds.top))
                .with(
                    ObjectAnimator.ofFloat(
                        expandedImage,
                        View.SCALE_X,
                        startScale
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        expandedImage,
                        View.SCALE_Y,
                        startScale
                    )
                )
            set.duration = zoomDuration.toLong()
            set.interpolator = DecelerateInterpolator()
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    zoomSourceView!!.alpha = 1f
                    zoomAnimator = null
                    hideZoomView()
                }

                override fun onAnimationCancel(animation: Animator) {
                    zoomSourceView!!.alpha = 1f
                    zoomAnimator = null
                    hideZoomView()
                }
            })
            set.start()
            zoomAnimator = set
        })
    }
    /**
     * Builds "grade subject - topic" from the paper: the grade label comes from
     * MainActivity.grades only for grades 0 to 10, a paper subject takes precedence over a paper
     * topic, and the question's own topic is appended only after a subject. With grade 3, subject
     * label "Maths" and question topic "Fractions" it reads grades[3] + " Maths - Fractions".
     */
    private fun updateSubHeader(question: Question)
    {
        var grade = paperData!!.grade
        var subHeader = ""
        if(grade in 0 ..10)
        {
            subHeader = MainActivity.grades[grade]
        }
        if(paperData!!.subject != null)
        {
            subHeader += " " + (paperData!!.subject!!.label + if(question.topic != null)(" - " + question.topic!!.label) else "")
        }else if(paperData!!.topic != null)
        {
            subHeader += " " +paperData!!.topic!!.label
        }
        subHeaderText.text = subHeader
    }
    /**
     * Makes the overlay visible at zero opacity, then fades it in over zoomDuration. The listener
     * is cleared because a view's property animator keeps its listener between animations, and
     * hideZoomView's listener would otherwise set the overlay GONE when this fade-in ends.
     */
    fun showZoomView() {
        zoomViewLayout.alpha = 0f
        zoomViewLayout.visibility = View.VISIBLE
        // We animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        zoomViewLayout.animate()
            .alpha(1f)
            .setDuration(zoomDuration.toLong())
            .setListener(null)
    }
    /**
     * Fades the overlay out; only when the fade ends is it set GONE and the image's zoom reset, so
     * the next zoom opens at normal scale.
     */
    fun hideZoomView() {
        zoomViewLayout.animate()
            .alpha(0f)
            .setDuration(zoomDuration.toLong())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    zoomViewLayout.visibility = View.GONE
                    expandedImage.resetZoom()
                }
            })
    }
    /**
     * Jump used by the navigator's index callback; index must lie within paperData.questions
     * because showQuestion reads that element. The back button is hidden on the first question and
     * next on the last, before the question is drawn.
     */
    fun setQuestionIndex(index: Int){
        currentQuestion = index

        if(currentQuestion <= 0)
        {
            backButton.visibility = View.GONE
        }else{
            backButton.visibility = View.VISIBLE
        }
        if(currentQuestion >= paperData!!.questions.size - 1)
        {
            nextButton.visibility = View.GONE
        }else{
            nextButton.visibility = View.VISIBLE
        }
        showQuestion()
    }
    /**
     * Moves forward only when not already on the last question, but updates the buttons and
     * redraws either way; with 5 questions, index 3 becomes 4 and the next button is hidden since
     * 4 ≥ 5 - 1.
     */
    fun showNextQuestion() {


        if (currentQuestion < paperData!!.questions.size - 1) {
            currentQuestion++
        }
        if(currentQuestion >= paperData!!.questions.size - 1)
        {
            nextButton.visibility = View.GONE
        }else{
            nextButton.visibility = View.VISIBLE
        }
        if(currentQuestion <= 0)
        {
            backButton.visibility = View.GONE
        }else{
            backButton.visibility = View.VISIBLE
        }
        showQuestion()
    }
    /**
     * On the first question it returns at once without redrawing; otherwise it steps back, redraws
     * and then updates the buttons, so back disappears once index 0 is reached.
     */
    fun showPreviousQuestion() {
        if (currentQuestion > 0) {
            currentQuestion--
            showQuestion()
        }else{
            return
        }
        if(currentQuestion >= paperData!!.questions.size - 1)
        {
            nextButton.visibility = View.GONE
        } else{
            nextButton.visibility = View.VISIBLE
        }
        if(currentQuestion <= 0)
        {
            backButton.visibility = View.GONE
        }else{
            backButton.visibility = View.VISIBLE
        }
    }
    /**
     * Does nothing when the header is already in the requested state; otherwise fades it in or out
     * over 200 ms, with the transition run on the overlay and targeted at the header only.
     */
    fun setZoomHeaderVisible(isVisible: Boolean){
        if(isVisible)
        {
            if(zoomHeaderLayout.visibility == View.VISIBLE) return

            val fade = Fade()
            fade.setDuration(200)
            fade.addTarget(zoomHeaderLayout)
            TransitionManager.beginDelayedTransition(zoomViewLayout, fade)
            zoomHeaderLayout.visibility = View.VISIBLE
        }else{
            if(zoomHeaderLayout.visibility != View.VISIBLE) return

            val fade = Fade()
            fade.setDuration(200)
            fade.addTarget(zoomHeaderLayout)
            TransitionManager.beginDelayedTransition(zoomViewLayout, fade)
            zoomHeaderLayout.visibility = View.GONE
        }
    }
    /**
     * Returns the width cached in onCreateView; the Glide callbacks use it to size images.
     */
    fun getScreenWidth(): Int{
        return screenWidth
    }
    /**
     * Builds the review screen in a fixed order: paperData, screen width, loading dialog and
     * navigator setup come first because bindViews, the first adapter and refreshScreen all read
     * them, and applyTypefaces has to follow bindViews.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_review, container, false)

        // The paper comes in the arguments under "bundle_paperdata"; without it paperData stays
        // null and the later !! dereferences throw.
        if (arguments!!.containsKey("bundle_paperdata")) {
            val k = arguments!!.getSerializable("bundle_paperdata")
            paperData = k as PaperData
        }
        context!!.getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)

        // Width comes from the default display's metrics, in pixels.
        val displaymetrics = DisplayMetrics()
        val wm: WindowManager = getContext()!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.getDefaultDisplay().getMetrics(displaymetrics)
        screenWidth = displaymetrics.widthPixels
        // Shown straight away and dismissed by populateAnswers once the first question is laid
        // out.
        progressDialog = LoadingDialog(context!!, getString(R.string.msg_plswait))
        progressDialog.show()
        paperDialogController = DialogManager(BaseFragment.companion.activity!!)
        // The navigator's done callback clears the activity's back-press callback, closes the
        // dialog and then calls the activity's onBackPressed; its index callback jumps to the
        // picked question.
        paperDialogController.initNavigatorDialog(
            paperData!!,
            null,
            object : DoneCallback {
                override fun onDone(): Void? {
                    val activity = BaseFragment.companion.activity
                    if (activity != null) {
                        activity.setBackPressCallback(null)
                    }
                    paperDialogController.dismissNavigatorDialog()
                    BaseFragment.companion.activity?.onBackPressed()
                    return null
                }
            },
            object : IndexCallback {
                override fun onIndex(index: Int): Void? {
                    setQuestionIndex(index)
                    return null
                }
            }
        )
        bindViews(view, inflater)
        applyTypefaces()
        // A "timeAttack" type wins over the mode; otherwise "subject" mode gives the assessment
        // title and any other mode the revision title.
        pageTitle = if (paperData!!.type == "timeAttack") {
            getString(R.string.timeattack)
        } else if (paperData!!.mode == "subject") {
            getString(R.string.assessment)
        } else {
            getString(R.string.revision)
        }
        // Runs last because it uses every view, the adapter, both dialogs and paperData set up
        // above.
        refreshScreen()
        return view
    }

    override fun onResume() {
        super.onResume()
    }
}
