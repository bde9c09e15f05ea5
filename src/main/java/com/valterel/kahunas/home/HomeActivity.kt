package com.valterel.kahunas.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.R

/** The signed-in home: hosts the app's navigation, starting at the diet plan. */
class HomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
    }
}
