package com.quarorex.NeuronalNetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands a project's data to a neural network and tracks the training's state. Every sender
 * started is kept in senderList, where the status requests find it.
 */
public abstract class Sender {

    public static final List<Sender> senderList = new CopyOnWriteArrayList<>();

    public final String projectId;

    public volatile boolean started;

    public volatile boolean inProgress;

    public volatile boolean finished;

    public volatile boolean error;

    public volatile String errorMessage;

    public volatile int progress;

    public volatile List<File> resultFiles = new ArrayList<>();

    protected Sender(String projectId) {
        this.projectId = projectId;
    }

    /**
     * Trains on the rows of the input files against the target data set.
     */
    public abstract void send(List<File> inputFiles, File targetDataSet, String[] parameters);

}
