#!/usr/bin/env bash
# Starts the stand-in servers the tests and the start command need (filled in by the API and transport issues).
exit 0
