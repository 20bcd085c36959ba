package com.drarelio.pristineclassical;

import android.util.Log;

public class AppStateMachine {
    public enum State {
        Init,
        Ready,
        Disposed,
        Loading,
        Paused,
        Playing
    }

    private State mState;
    private State mLastState;

    public AppStateMachine() {
        mLastState = mState = State.Init;
    }

    private void setState(State newState) {
        Log.i("AppStateMachine", "State: -> " + newState.toString());
        mLastState = mState;
        mState = newState;
    }

    private void notifyState() {

    }

    public boolean is(State state) {
        return mState == state;
    }

    public boolean is(State prevState, State state) {
        return mState == state && mLastState == prevState;
    }

    /**
     * Verifies previous state and begins new state
     *
     * Invalid state changes:
     * Disposed -> Ready
     */
    public void ready() {
        if (!(mState == State.Init ||
            mState == State.Ready ||
            mState == State.Loading ||
            mState == State.Playing ||
            mState == State.Paused)) {

            Log.e("AppStateMachine", mState.toString() + " -> " + State.Ready.toString());
        }

        setState(State.Ready);
    }


    /**
     * Verifies previous state and begins new state
     *
     * Invalid state changes:
     * !Ready -> Loading
     */
    public void load() {
        if (mState != State.Ready) {
            Log.e("AppStateMachine", mState.toString() + " -> " + State.Loading.toString());
        }

        setState(State.Loading);
    }

    /**
     * Verifies previous state and begins new state
     *
     * Invalid state changes:
     * Init -> Playing
     * Disposed -> Playing
     */
    public void play() {
        if (!(mState == State.Loading ||
                mState == State.Ready ||
                mState == State.Playing ||
                mState == State.Paused)) {

            Log.e("AppStateMachine", mState.toString() + " -> " + State.Playing.toString());
        }

        setState(State.Playing);
    }


    /**
     * Verifies previous state and begins new state
     *
     * Invalid state changes:
     * !Playing -> Paused
     */
    public void pause() {
        if (mState != State.Playing) {
            Log.e("AppStateMachine", mState.toString() + " -> " + State.Paused.toString());
        }

        setState(State.Paused);
    }
    /**
     * Verifies previous state and begins new state
     *
     * Invalid state changes:
     * Disposed -> Disposed
     */
    public void dispose() {
        if (mState == State.Disposed) {
            Log.e("AppStateMachine", mState.toString() + " -> " + State.Disposed.toString());
        }

        setState(State.Disposed);
    }
}
