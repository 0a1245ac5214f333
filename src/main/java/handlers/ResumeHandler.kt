package handlers

/**
 * Implemented by a fragment shown in the main nav host that is told of the activity's resume
 * before the activity itself resumes.
 */
interface ResumeHandler {
    fun handleResume()
}
