/*
 * Configures the shared chat template for this app: after the base onCreate it titles the toolbar,
 * sets Preferences flags, extends FakeTools.bodies, installs a FirebaseTool notifier, and then
 * calls appInit().
 */
package hima.app.alpaga.tokyohima

import android.os.Bundle

import mibelio.chatapplib.MainActivityTemplate
import mibelio.chatapplib.data.Preferences
import mibelio.chatapplib.fake.FakeTools
import mibelio.chatapplib.link2app.Link2App
import hima.app.alpaga.tokyohima.firebase.FirebaseTool

import org.apache.commons.lang3.ArrayUtils

class MainActivity : MainActivityTemplate()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        toolbar.setTitle(R.string.app_name)
        setSupportActionBar(toolbar)
        setTitle(R.string.app_name)

        // These static settings are assigned before appInit() so they are already set when it
        // runs.
        Preferences.APPBASENAME = "tokyo"
        Preferences.DISPLAY_INTER = true
        Preferences.DISPLAY_RECOMP = true
        Preferences.DISPLAY_BANNER = false
        // ArrayUtils.addAll returns a new array with the existing bodies followed by these six
        // strings, and that array replaces the old reference.
        FakeTools.bodies = ArrayUtils.addAll(
                FakeTools.bodies,
                "東京に行きたい！",
                "日本語話せないが、よろしく",
                "I can not speak Japanese, but I want japanese friends",
                "I want to go to Tokyo!",
                "I want to go to Japan!",
                "I want friends in Tokyo!")
        Link2App.notification = FirebaseTool()

        appInit()
    }
}
